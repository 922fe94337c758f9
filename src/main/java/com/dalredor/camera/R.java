package com.dalredor.camera;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static final int file_provider_paths = 2131820544;
    }
}
