package eu.galtenia.devices;

public final class R {
    private R() {}
}
