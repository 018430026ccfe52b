package eu.galtenia.yourbrume;

public final class R {
  private R() {}
}
