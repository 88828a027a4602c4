package com.valnozo.lib.geo2;

/**
 * coordinate doesn't fall within UTM zones
 */
public  class NotDefinedOnUtmGridException extends Exception {

    /**
     * Fixed so the serialized form stays compatible across builds.
     */
    private static final long serialVersionUID = -8226656665863959148L;

    public NotDefinedOnUtmGridException(String string) {
        super(string);
    }
}
