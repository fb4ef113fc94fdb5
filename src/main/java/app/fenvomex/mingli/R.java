package app.fenvomex.mingli;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon = 2130968582;
    private drawable() {}
  }

  public static final class xml {
    public static int files = 2131427328;
    private xml() {}
  }
}
