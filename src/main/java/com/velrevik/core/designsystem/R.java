package com.velrevik.core.designsystem;

public final class R {

    private R() {
    }

    public static final class font {
        private font() {
        }

        public static int tajawal_regular = 2131165187;
        public static int tajawal_medium = 2131165186;
        public static int tajawal_bold = 2131165185;
    }
}
