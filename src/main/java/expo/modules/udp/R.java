package expo.modules.udp;

public final class R {
  private R() {}
}
