package com.velrevik.core.update;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int update_title = 2131558839;
        public static int update_ready = 2131558838;
        public static int update_pending_more = 2131558837;
        public static int update_install = 2131558835;
        public static int update_later = 2131558836;
        public static int update_failed = 2131558834;
    }

    public static final class xml {
        private xml() {
        }

        public static int velrevik_update_paths = 2131755008;
    }
}
