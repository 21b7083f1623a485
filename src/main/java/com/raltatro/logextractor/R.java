package com.raltatro.logextractor;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int raltatro_logs=0x7f020000;
    }
    public static final class id {
        public static final int console=0x7f050005;
        public static final int details=0x7f050001;
        public static final int erase_all=0x7f050004;
        public static final int name=0x7f050000;
        public static final int save_to_storage=0x7f050003;
        public static final int value=0x7f050002;
    }
    public static final class layout {
        public static final int item=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int erase_all=0x7f040002;
        public static final int save_to_storage=0x7f040001;
    }
}
