/*
 * Static one-call helpers that build a named Binder, a tracing config builder or touch delegate
 * info, or set an editor's accepted content MIME types.
 */
package androidx.transition;

import android.os.Binder;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

/**
 * Small wrappers that construct or configure platform API objects.
 */
public final class PlatformApiWrappers {
    public static Binder newBinder(String descriptor) {
        return new Binder(descriptor);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * Stores the array reference itself, so later writes to mimeTypes also change what info
     * reports.
     */
    public static void setContentMimeTypes(EditorInfo info, String[] mimeTypes) {
        info.contentMimeTypes = mimeTypes;
    }
}
