package cc.galvevo.quiz.child;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * 首装分步开启向导：各项权限的状态判断、文案，以及进度的一次性上报。
 *
 * 每项上报的是「开启了」，不上报「未开启」。事件通过 KV 里的键去重，同一项只记一次。
 */
final class Onboard {
  private Onboard() {}

  /** 定死顺序，向导和上报都按这个来 */
  static final String[] STEPS = {"accessibility", "overlay", "battery", "admin", "autostart"};

  /** 自启动读不到，退一步用「是否点了我已设置」来代替 */
  static boolean isOk(Context ctx, String step) {
    switch (step) {
      case "accessibility":
        return Policy.INSTANCE.a11yEnabled(ctx);
      case "overlay":
        // Overlay also counts as done whenever accessibility is on.
        return Policy.INSTANCE.canOverlay(ctx) || Policy.INSTANCE.a11yEnabled(ctx);
      case "battery":
        return Policy.INSTANCE.batteryExempt(ctx);
      case "admin":
        return Policy.INSTANCE.isAdmin(ctx) || Policy.INSTANCE.isDeviceOwner(ctx);
      case "autostart":
        // Done once a positive obAutostartAt timestamp has been stored; the system state is never
        // read.
        return Prefs.INSTANCE.extLong("obAutostartAt") > 0;
      default:
        // Unknown step names count as done, so they never block firstUnfinished.
        return true;
    }
  }

  /** 还没做完的第一项，索引；全做完了返回 -1 */
  static int firstUnfinished(Context ctx) {
    for (int i = 0; i < STEPS.length; i++) if (!isOk(ctx, STEPS[i])) return i;
    return -1;
  }

  /** 这几项能读到状态，全亮了才算做完；自启动读不到单独算 */
  static final String[] DETECTABLE = {"accessibility", "overlay", "battery", "admin"};

  static boolean detectableDone(Context ctx) {
    for (String s : DETECTABLE) if (!isOk(ctx, s)) return false;
    return true;
  }

  // —— 向导每一项的标题和说明文案 ——

  static String title(String step) {
    switch (step) {
      case "accessibility": return "开启无障碍（控屏博士·守护）";
      case "overlay": return "允许悬浮窗 / 显示在其他应用上层";
      case "battery": return "电池优化设为「不限制」";
      case "admin": return "激活设备管理器（防卸载）";
      default: return "允许自启动 / 后台运行";
    }
  }

  static String desc(String step) {
    switch (step) {
      case "accessibility": return "让答题界面盖住正在看的内容，孩子按返回或上滑也划不走。";
      case "overlay": return "让到点时答题界面能弹出来。";
      case "battery": return "防止系统在后台把守护清掉，清掉后就不会再弹题。";
      case "admin": return "防止孩子直接卸载控屏博士。";
      default: return "关机重开后守护能自动运行。系统不让 App 检测这一项，设置好后点「我已设置」。";
    }
  }

  /** 设备适配提示。状态读不到的项（自启动），主要靠这里帮忙认位置 */
  static String hint(String step) {
    // Checks manufacturer and brand together; ROOT locale keeps lowercase matching independent of
    // the device language.
    String mfr = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
    boolean harmony = mfr.contains("huawei") || mfr.contains("honor");
    if (step.equals("accessibility") && Build.VERSION.SDK_INT >= 33) {
      return "如果提示「受限设置」：设置 → 应用 → 控屏博士 → 右上角 ⋮ → 允许受限设置，再回来开启。";
    }
    if (step.equals("autostart") && harmony) {
      return "华为/荣耀：设置 → 应用 → 应用启动管理 → 控屏博士 → 改为「手动管理」，三个开关全打开。";
    }
    if (step.equals("battery") && harmony) {
      return "华为/荣耀：如果弹窗里没有选项，到 设置 → 电池 → 更多电池设置 里关闭对控屏博士的限制。";
    }
    // An empty string means no hint for this step and device.
    return "";
  }

  /** 一次性上报：事件名进 KV 去重，已记过的不再上报 */
  static void once(String type, String detail) {
    try {
      String key = "ob_" + type + "_" + detail;
      // The key is stored before the event is sent, so a failed send is not retried.
      if (Prefs.INSTANCE.extLong(key) > 0) return;
      Prefs.INSTANCE.setExtLong(key, System.currentTimeMillis());
      Report.INSTANCE.event(type, detail, 0);
    } catch (Throwable t) { /* drop */ }
  }

  /** 把现在已打开的项记一遍（增量，已记过的不重记） */
  static void reportProgress(Context ctx) {
    for (String s : STEPS) if (isOk(ctx, s)) once("perm_ok", s);
    // Done excludes autostart, which cannot be read.
    if (detectableDone(ctx)) once("onboard_done", "all");
  }

  /**
   * 离开 App 时记下第一个还没做完的项和离开的时间。
   * 只有已绑定且还有未完成项时才记，否则清掉标记。
   */
  static void markLeft(Context ctx) {
    try {
      int idx = firstUnfinished(ctx);
      boolean wants = Prefs.INSTANCE.getBound() && idx >= 0;
      if (wants) {
        Prefs.INSTANCE.setExtString("obLeftStep", STEPS[idx]);
        Prefs.INSTANCE.setExtLong("obLeftAt", System.currentTimeMillis());
      } else {
        // Only obLeftAt is reset; checkLeft stops at zero, so the stale obLeftStep is ignored.
        clearLeft(); // 都做完了或未绑定，不记
      }
    } catch (Throwable t) { /* drop */ }
  }

  /** 清掉离开标记 */
  static void clearLeft() {
    try {
      Prefs.INSTANCE.setExtLong("obLeftAt", 0);
    } catch (Throwable t) { /* drop */ }
  }

  /**
   * 离开 ≥10 分钟、主页不可见、且那项至今没开好 → 上报一次。
   * 检查后清掉标记，同一次离开不重复记。
   */
  static void checkLeft(Context ctx) {
    try {
      long at = Prefs.INSTANCE.extLong("obLeftAt");
      if (at <= 0 || MainActivity.INSTANCE.getVisible()) return;
      // Ten minutes is 600,000 ms.
      if (System.currentTimeMillis() - at < 10 * 60 * 1000L) return;
      // Cleared before the step check, so one leave reports at most once even if the check throws.
      Prefs.INSTANCE.setExtLong("obLeftAt", 0);
      String step = Prefs.INSTANCE.extString("obLeftStep");
      if (step.length() <= 0) return;
      if (!isOk(ctx, step)) once("onboard_left", step);
    } catch (Throwable t) { /* drop */ }
  }
}
