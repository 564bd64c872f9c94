package com.mivorio.dev295341.app393166;

// Singleton whose instance is created lazily through a holder class
public final class Singleton {

    private Singleton() { }

    /**
     * The JVM creates INSTANCE once, thread-safely, when Holder is first initialised.
     */
    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }

}
