/*
 * Groups constant key strings for ERiC settings: validation error limit, HTTP proxy access,
 * detailed logging and a test date; the class itself carries no state.
 */
package com.talronor.elster.ericapi;

public class EricProperties {

  public static final String VALIDIEREN_FEHLER_MAX = "validieren.fehler_max";

  public static final String HTTP_PROXY_HOST = "http.proxy_host";
  public static final String HTTP_PROXY_PORT = "http.proxy_port";
  public static final String HTTP_PROXY_USER = "http.proxy_username";
  public static final String HTTP_PROXY_PASSWORD = "http.proxy_password";
  public static final String HTTP_PROXY_AUTH = "http.proxy_auth";

  public static final String LOG_DETAILED = "log.detailed";

  public static final String TEST_DATE = "test.datum";


  /**
   * Private, so the class serves only as a holder of constants and cannot be instantiated from
   * outside.
   */
  private EricProperties() {
  }

}
