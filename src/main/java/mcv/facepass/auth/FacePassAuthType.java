/*
 * Holds the int codes getAuthStatus returns, from 0 for unprepared to 4 for hardware
 * authorization.
 */
package mcv.facepass.auth;

public class FacePassAuthType {
  public static final int NO_PREPARE_AUTH = 0;// 未准备授权
  public static final int NO_AUTH         = 1; //授权过期

  public static final int FACEPPLUS_AUTH = 2;
  public static final int MCVSAFE_AUTH   = 3; //安全防护授权有效
  public static final int HARD_AUTH      = 4;//硬件授权有效
}
