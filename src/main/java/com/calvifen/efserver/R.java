package com.calvifen.efserver;

public final class R {
    public static final class layout {
        public static final int main=0x7f0d00ac;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f0f0000;
    }
    public static final class string {
        public static final int app_name=0x7f110038;
        public static final int hello=0x7f1101ef;
    }
    public static final class xml {
        public static final int settings=0x7f15000a;
    }
}
