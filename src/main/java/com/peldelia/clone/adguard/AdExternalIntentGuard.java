/*
 * Rewrites activity-start Intents whose caller is an ad activity so they name the one sandboxed
 * package that declares, in its meta-data, a target package able to handle them. install registers
 * lifecycle callbacks and calls ensureInstrumentationHooked, which reflectively replaces the
 * process ActivityThread's Instrumentation with a GuardInstrumentation carrying copies of the
 * original's fields. Each start call passes its Intent through guardStartIntent, then forwards it
 * reflectively to the original's methods cached in OriginMethods. If that forward fails
 * reflectively, the hook sets hookDisabled and puts the original Instrumentation back, then may
 * retry the start through the caller. The static hookDisabled and guardInstrumentation fields are
 * shared by installation, the guard and this failure path.
 */
package com.peldelia.clone.adguard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.peldelia.virtux.SandboxRegistry;

import codec.XorDecoder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import text.Builders;
import text.TextBuilders;

import logging.LogUtil;

import meta.MetaKeys;

/**
 * Hooks the Instrumentation start calls so that Intents launched by ad
 * activities are constrained to the single sandbox target package they
 * resolve to. The hook is installed on {@link #install(Application)} and
 * retried from activity lifecycle callbacks.
 */
public final class AdExternalIntentGuard {
    /**
     * Log tag for the static helpers, built once at class load by XorDecoder.
     */
    private static final String TAG = XorDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Prefixes matched with startsWith against an activity's fully qualified runtime class name in
     * isAdActivity.
     */
    private static final String[] AD_ACTIVITY_PREFIXES = new String[]{};

    /**
     * Set by the first install call.
     */
    private static Application application;
    /**
     * Set by the first install call so later calls return at once; volatile so other threads see
     * it.
     */
    private static volatile boolean installed;
    /**
     * Last resumed activity, or the latest ad activity seen at creation. It is held weakly so
     * tracking does not keep a finished activity alive. isAdStartCaller reads it as its last
     * fallback.
     */
    private static WeakReference<Activity> topActivityRef = new WeakReference<>(null);
    /**
     * Non-null once a guard sits in the ActivityThread; ensureInstrumentationHooked then skips
     * work. It is cleared again when the hook is disabled.
     */
    private static volatile GuardInstrumentation guardInstrumentation;
    /**
     * Never reset once true: ensureInstrumentationHooked stops trying, and guardStartIntent
     * returns every Intent unchanged.
     */
    private static volatile boolean hookDisabled;

    private AdExternalIntentGuard() {
    }

    public static void install(Application app) {
        if (installed) return;
        application = app;
        installed = true;
        // Callbacks are registered before the first hook attempt, so lifecycle events also call
        // ensureInstrumentationHooked and keep topActivityRef current.
        registerLifecycleCallbacks(app);
        ensureInstrumentationHooked();
        byte[] message = {};
        byte[] messageKey = {};
        // XORs each byte with the key byte at index k, where k cycles 0..7, building the log text
        // in place.
        for (int i = 0, k = 0; i < message.length; i++, k++) {
            if (k >= 8) k = 0;
            message[i] ^= messageKey[k];
        }
        LogUtil.info(TAG, new String(message, StandardCharsets.UTF_8));
    }

    /**
     * A null activity is never an ad activity. The match uses the runtime class name, so a
     * subclass counts only if its own name carries a listed prefix.
     */
    private static boolean isAdActivity(Activity activity) {
        if (activity == null) return false;
        String className = activity.getClass().getName();
        for (String prefix : AD_ACTIVITY_PREFIXES) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * True for prefix-matched ad activities and for the fixed container classes. Only the
     * container case is logged, with the class name appended.
     */
    private static boolean isAdCallerActivity(Activity activity) {
        if (isAdActivity(activity)) return true;
        if (isAdContainerActivity(activity)) {
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.info(TAG, new String(message, StandardCharsets.UTF_8).concat(activity.getClass().getName()));
            return true;
        }
        return false;
    }

    private static boolean isAdContainerActivity(Activity activity) {
        if (activity == null) return false;
        return isAdContainerActivityClassName(activity.getClass().getName());
    }

    /**
     * Exact equality against three fixed names, with no prefix or subclass match. It is public so
     * callers can test a name without an Activity instance.
     */
    public static boolean isAdContainerActivityClassName(String className) {
        return XorDecoder.decode(new byte[]{}, new byte[]{}).equals(className)
                || XorDecoder.decode(new byte[]{}, new byte[]{}).equals(className)
                || XorDecoder.decode(new byte[]{}, new byte[]{}).equals(className);
    }

    /**
     * Candidates are checked in order: the Activity the start runs on, the starting Context if it
     * is an Activity, then topActivityRef. For example, a start from the Application context with
     * no launch Activity still counts if an ad activity was the last one resumed.
     */
    private static boolean isAdStartCaller(Context context, Activity launchActivity) {
        if (isAdCallerActivity(launchActivity)) return true;
        if (context instanceof Activity && isAdCallerActivity((Activity) context)) return true;
        return isAdCallerActivity(topActivityRef.get());
    }

    /**
     * Only the exact framework class qualifies. Any subclass, including someone else's hook, makes
     * ensureInstrumentationHooked disable the guard instead of wrapping it.
     */
    public static boolean isSafeInstrumentationOriginClass(Class<?> originClass) {
        return originClass == Instrumentation.class;
    }

    /**
     * Overrides only the three start entry points. Every other Instrumentation method runs the
     * inherited framework code on the field values copied from origin by copyFieldsStrict.
     */
    public static final class GuardInstrumentation extends Instrumentation {
        /**
         * The Instrumentation this guard replaced. Every start is forwarded to it, and it is what
         * gets written back on restore.
         */
        private final Instrumentation origin;
        private final OriginMethods originMethods;
        /**
         * ActivityThread and its Instrumentation field, kept so restoreOriginIfInstalled can put
         * origin back where the guard was installed.
         */
        private final Object activityThread;
        private final Field instrumentationField;
        /**
         * Activity's own Instrumentation field, used to switch a calling activity from this guard
         * back to origin before a retry.
         */
        private final Field activityInstrumentationField;

        public GuardInstrumentation(Instrumentation origin,
                                    OriginMethods originMethods,
                                    Object activityThread,
                                    Field instrumentationField,
                                    Field activityInstrumentationField) {
            this.origin = origin;
            this.originMethods = originMethods;
            this.activityThread = activityThread;
            this.instrumentationField = instrumentationField;
            this.activityInstrumentationField = activityInstrumentationField;
        }

        @Override
        public Instrumentation.ActivityResult execStartActivity(Context who,
                                                                IBinder contextThread,
                                                                IBinder token,
                                                                Activity target,
                                                                Intent intent,
                                                                int requestCode,
                                                                Bundle options) {
            // Only the guarded copy is forwarded. The retry below receives the caller's original
            // Intent, so a retried start is not constrained.
            Intent safeIntent = guardStartIntent(who, target, intent);
            try {
                return (Instrumentation.ActivityResult) invokeOrigin(
                        originMethods.startFromActivity,
                        who, contextThread, token, target, safeIntent, requestCode, options
                );
            } catch (OriginInvocationFailure e) {
                // retrySingleStart either rethrows the failure or restarts through the restored
                // original Instrumentation.
                return retrySingleStart(who, target, intent, requestCode, options, e);
            }
        }

        @Override
        public Instrumentation.ActivityResult execStartActivity(Context who,
                                                                IBinder contextThread,
                                                                IBinder token,
                                                                String target,
                                                                Intent intent,
                                                                int requestCode,
                                                                Bundle options) {
            // The String-target overload has no launch Activity, so only who and topActivityRef
            // decide whether the caller is an ad.
            Intent safeIntent = guardStartIntent(who, null, intent);
            try {
                return (Instrumentation.ActivityResult) invokeOrigin(
                        originMethods.startFromResultWho,
                        who, contextThread, token, target, safeIntent, requestCode, options
                );
            } catch (OriginInvocationFailure e) {
                return retrySingleStart(who, null, intent, requestCode, options, e);
            }
        }

        @Override
        public void execStartActivities(Context who,
                                        IBinder contextThread,
                                        IBinder token,
                                        Activity target,
                                        Intent[] intents,
                                        Bundle options) {
            // Each Intent is guarded on its own. The unguarded intents array is kept for the retry
            // path.
            Object[] args = new Object[]{who, contextThread, token, target, guardIntentArray(who, target, intents), options};
            try {
                invokeOrigin(originMethods.startActivities, args);
            } catch (OriginInvocationFailure e) {
                retryStartActivities(who, target, intents, options, e);
            }
        }

        /**
         * Clones the array so the caller's array is not changed. Elements stay the same Intent
         * objects unless guardStartIntent returns a new copy, and null elements stay null.
         */
        private Intent[] guardIntentArray(Context who, Activity target, Intent[] intents) {
            if (intents == null) return null;
            Intent[] guarded = intents.clone();
            for (int i = 0; i < guarded.length; i++) {
                guarded[i] = guardStartIntent(who, target, guarded[i]);
            }
            return guarded;
        }

        // Calls the original Instrumentation; reflective access failures disable the hook.
        @SuppressLint("PrivateApi")
        private Object invokeOrigin(Method method, Object... args) {
            try {
                return method.invoke(origin, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // The failure records whether origin is back in the ActivityThread, which the
                // retry paths need before they restart.
                boolean originRestored = disableInstrumentationHook(this, method, e);
                throw new OriginInvocationFailure(e, originRestored);
            }
        }

        /**
         * Writes origin back only while the ActivityThread still holds this guard. It returns
         * false, leaving the field alone, if another object has replaced the guard since.
         */
        private boolean restoreOriginIfInstalled() throws IllegalAccessException {
            if (instrumentationField.get(activityThread) != this) return false;
            instrumentationField.set(activityThread, origin);
            return true;
        }

        /**
         * A null target counts as restored, since there is nothing to switch. replaceFieldIfOwned
         * returns true when the activity already holds origin, and false when it holds some third
         * Instrumentation, which is logged with the activity's class name. Reflection errors are
         * logged and also return false.
         */
        private boolean restoreActivityOriginIfOwned(Activity target) {
            if (target == null) return true;
            try {
                boolean restored = replaceFieldIfOwned(target, activityInstrumentationField, this, origin);
                if (!restored) {
                    byte[] tag = {};
                    byte[] tagKey = {};
                    for (int i = 0, k = 0; i < tag.length; i++, k++) {
                        if (k >= 8) k = 0;
                        tag[i] ^= tagKey[k];
                    }
                    byte[] message = {};
                    byte[] messageKey = {};
                    for (int i = 0, k = 0; i < message.length; i++, k++) {
                        if (k >= 8) k = 0;
                        message[i] ^= messageKey[k];
                    }
                    LogUtil.warn(new String(tag, StandardCharsets.UTF_8),
                            new String(message, StandardCharsets.UTF_8).concat(target.getClass().getName()));
                }
                return restored;
            } catch (Exception e) {
                byte[] tag = {};
                byte[] tagKey = {};
                for (int i = 0, k = 0; i < tag.length; i++, k++) {
                    if (k >= 8) k = 0;
                    tag[i] ^= tagKey[k];
                }
                byte[] message = {};
                byte[] messageKey = {};
                for (int i = 0, k = 0; i < message.length; i++, k++) {
                    if (k >= 8) k = 0;
                    message[i] ^= messageKey[k];
                }
                LogUtil.debug(new String(tag, StandardCharsets.UTF_8), new String(message, StandardCharsets.UTF_8));
                return false;
            }
        }

        /**
         * Both the launch Activity and an Activity used as the starting Context must hold origin
         * before the retry. Otherwise their start call would route back through this guard. The
         * second check is skipped when both are the same object. Example: who is the Application
         * and launchActivity is null, so both checks pass.
         */
        private boolean restoreCallerActivitiesForRetry(Context who, Activity launchActivity) {
            if (!restoreActivityOriginIfOwned(launchActivity)) return false;
            Activity startingContextActivity = who instanceof Activity ? (Activity) who : null;
            return startingContextActivity == launchActivity || restoreActivityOriginIfOwned(startingContextActivity);
        }

        private Instrumentation.ActivityResult retrySingleStart(Context who,
                                                                Activity launchActivity,
                                                                Intent originalIntent,
                                                                int requestCode,
                                                                Bundle options,
                                                                OriginInvocationFailure failure) {
            // The retry needs origin restored in the ActivityThread and in the caller activities;
            // otherwise the original failure propagates.
            if (!failure.originRestored || !restoreCallerActivitiesForRetry(who, launchActivity)) {
                throw failure;
            }
            if (launchActivity != null) {
                byte[] tag = {};
                byte[] tagKey = {};
                for (int i = 0, k = 0; i < tag.length; i++, k++) {
                    if (k >= 8) k = 0;
                    tag[i] ^= tagKey[k];
                }
                byte[] message = {};
                byte[] messageKey = {};
                for (int i = 0, k = 0; i < message.length; i++, k++) {
                    if (k >= 8) k = 0;
                    message[i] ^= messageKey[k];
                }
                LogUtil.warn(new String(tag, StandardCharsets.UTF_8), new String(message, StandardCharsets.UTF_8));
                // Restarts through the Activity, which now calls origin. It returns null because
                // no ActivityResult is available from this path.
                launchActivity.startActivityForResult(originalIntent, requestCode, options);
                return null;
            }
            // Without an Activity, only starts with no result requested are retried. For example,
            // requestCode -1 from a Context restarts via startActivity, while requestCode 0 or a
            // null who rethrows.
            if (who == null || requestCode >= 0) {
                throw failure;
            }
            byte[] tag = {};
            byte[] tagKey = {};
            for (int i = 0, k = 0; i < tag.length; i++, k++) {
                if (k >= 8) k = 0;
                tag[i] ^= tagKey[k];
            }
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.warn(new String(tag, StandardCharsets.UTF_8), new String(message, StandardCharsets.UTF_8));
            who.startActivity(originalIntent, options);
            return null;
        }

        private void retryStartActivities(Context who,
                                          Activity target,
                                          Intent[] originalIntents,
                                          Bundle options,
                                          OriginInvocationFailure failure) {
            // Same rules as the single-start retry, plus a non-null intents array.
            if (!failure.originRestored || originalIntents == null) {
                throw failure;
            }
            if (!restoreCallerActivitiesForRetry(who, target)) {
                throw failure;
            }
            // The retry prefers the launch Activity and falls back to who, then restarts with the
            // unguarded original array.
            Context starterContext = target != null ? target : who;
            if (starterContext == null) {
                throw failure;
            }
            byte[] tag = {};
            byte[] tagKey = {};
            for (int i = 0, k = 0; i < tag.length; i++, k++) {
                if (k >= 8) k = 0;
                tag[i] ^= tagKey[k];
            }
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.warn(new String(tag, StandardCharsets.UTF_8), new String(message, StandardCharsets.UTF_8));
            starterContext.startActivities(originalIntents, options);
        }
    }

    /**
     * Holds the three start methods of the original Instrumentation. resolve must succeed before a
     * guard is built, so the forwards never look methods up at call time.
     */
    public static final class OriginMethods {
        private final Method startFromActivity;
        private final Method startFromResultWho;
        private final Method startActivities;

        private OriginMethods(Method startFromActivity,
                              Method startFromResultWho,
                              Method startActivities) {
            this.startFromActivity = startFromActivity;
            this.startFromResultWho = startFromResultWho;
            this.startActivities = startActivities;
        }

        @SuppressLint("PrivateApi")
        public static OriginMethods resolve(Instrumentation origin) throws Exception {
            Method startFromActivity = requireMethod(origin.getClass(),
                    XorDecoder.decode(new byte[]{}, new byte[]{}),
                    Instrumentation.ActivityResult.class,
                    Context.class, IBinder.class, IBinder.class, Activity.class, Intent.class, int.class, Bundle.class);
            Method startFromResultWho = requireMethod(origin.getClass(),
                    XorDecoder.decode(new byte[]{}, new byte[]{}),
                    Instrumentation.ActivityResult.class,
                    Context.class, IBinder.class, IBinder.class, String.class, Intent.class, int.class, Bundle.class);
            Method startActivities = requireMethod(origin.getClass(),
                    XorDecoder.decode(new byte[]{}, new byte[]{}),
                    void.class,
                    Context.class, IBinder.class, IBinder.class, Activity.class, Intent[].class, Bundle.class);
            return new OriginMethods(startFromActivity, startFromResultWho, startActivities);
        }

        /**
         * findMethod matches only the name and parameter types, so the return type is compared
         * here by identity. A mismatch throws NoSuchMethodException with the name, a separator and
         * the actual return type name.
         */
        private static Method requireMethod(Class<?> owner,
                                            String name,
                                            Class<?> returnType,
                                            Class<?>... parameterTypes) throws Exception {
            Method method = findMethod(owner, name, parameterTypes);
            if (method.getReturnType() != returnType) {
                byte[] separator = {};
                byte[] separatorKey = {};
                for (int i = 0, k = 0; i < separator.length; i++, k++) {
                    if (k >= separatorKey.length) k = 0;
                    separator[i] ^= separatorKey[k];
                }
                throw new NoSuchMethodException(Builders.start(name)
                        .append(new String(separator, StandardCharsets.UTF_8))
                        .append(method.getReturnType().getName()).toString());
            }
            // Lets Method.invoke succeed even when the resolved method is not public.
            method.setAccessible(true);
            return method;
        }
    }

    /**
     * Unchecked, so it can leave overridden framework methods that declare no checked exceptions.
     * originRestored tells the retry paths whether the ActivityThread holds origin again.
     */
    public static final class OriginInvocationFailure extends RuntimeException {
        private final boolean originRestored;

        public OriginInvocationFailure(Throwable cause, boolean originRestored) {
            super(cause);
            this.originRestored = originRestored;
        }
    }

    /**
     * Null Intents and calls after the hook is disabled pass through unchanged, as do non-ad
     * callers. A RuntimeException during the rewrite is logged and the original Intent is used, so
     * the rewrite cannot block the start.
     */
    private static Intent guardStartIntent(Context context,
                                           Activity launchActivity,
                                           Intent intent) {
        if (intent == null || hookDisabled) return intent;
        try {
            if (!isAdStartCaller(context, launchActivity)) return intent;
            return constrainCloneCandidateToTarget(context, intent);
        } catch (RuntimeException e) {
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.debug(TAG, new String(message, StandardCharsets.UTF_8));
            return intent;
        }
    }

    private static Intent constrainCloneCandidateToTarget(Context context, Intent intent) {
        // Intents with one fixed action are handled through the Intent held in one of their
        // extras, not through their own target.
        if (XorDecoder.decode(new byte[]{}, new byte[]{}).equals(intent.getAction())) {
            return constrainChooserInnerIntent(context, intent);
        }

        String targetPkg = findSingleTargetPackageFromCloneCandidates(context, intent);
        // With no single target, the caller's Intent goes out as is. With one, only a copy gets
        // the package, so the caller's object is not changed.
        if (targetPkg == null) return intent;

        Intent safe = new Intent(intent);
        safe.setPackage(targetPkg);
        StringBuilder builder = new StringBuilder();
        TextBuilders.append(new byte[]{}, new byte[]{}, builder, targetPkg);
        LogUtil.info(TAG, builder.append(XorDecoder.decode(new byte[]{}, new byte[]{}))
                .append(safe.getData()).toString());
        return safe;
    }

    /**
     * Copies both the inner and outer Intents so neither original is changed. The outer copy gets
     * the constrained inner Intent under the same extra key. A missing or non-Intent extra, or no
     * single target, returns the outer Intent untouched.
     */
    private static Intent constrainChooserInnerIntent(Context context, Intent outerIntent) {
        Parcelable extra = outerIntent.getParcelableExtra(
                XorDecoder.decode(new byte[]{}, new byte[]{}));
        if (!(extra instanceof Intent)) return outerIntent;

        Intent innerIntent = (Intent) extra;
        String targetPkg = findSingleTargetPackageFromCloneCandidates(context, innerIntent);
        if (targetPkg == null) return outerIntent;

        Intent safeInner = new Intent(innerIntent);
        safeInner.setPackage(targetPkg);

        Intent safeOuter = new Intent(outerIntent);
        safeOuter.putExtra(
                XorDecoder.decode(new byte[]{}, new byte[]{}),
                safeInner);
        StringBuilder builder = new StringBuilder();
        TextBuilders.append(new byte[]{}, new byte[]{}, builder, targetPkg);
        LogUtil.info(TAG, builder.append(XorDecoder.decode(new byte[]{}, new byte[]{}))
                .append(safeInner.getData()).toString());
        return safeOuter;
    }

    /**
     * Returns a target only for implicit Intents. An Intent with an explicit component always gets
     * null.
     */
    private static String findSingleTargetPackageFromCloneCandidates(Context context, Intent intent) {
        if (context == null || intent == null) return null;
        if (intent.getComponent() != null) return null;

        PackageManager pm = context.getPackageManager();
        String cloneCandidatePackage = intent.getPackage();
        // With a package already named, that package must be sandboxed and declare a target, and
        // the target must resolve the Intent itself.
        if (cloneCandidatePackage != null && cloneCandidatePackage.length() > 0) {
            String targetPkg = readSandboxTargetPackage(pm, cloneCandidatePackage);
            if (targetPkg == null) return null;
            return canResolveWithPackage(pm, intent, targetPkg) ? targetPkg : null;
        }

        final List<ResolveInfo> resolved;
        try {
            // Any Throwable from the query is logged and treated as no target.
            resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Throwable t) {
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.warn(TAG, new String(message, StandardCharsets.UTF_8) + t.getMessage());
            return null;
        }
        if (resolved == null || resolved.isEmpty()) return null;

        // Each resolving activity's package is mapped to its declared target, keeping only targets
        // that resolve the Intent. LinkedHashSet merges duplicates, so two sandboxed packages
        // declaring the same target X give {X}, and X is returned.
        Set<String> candidateTargets = new LinkedHashSet<>();
        for (ResolveInfo ri : resolved) {
            if (ri == null || ri.activityInfo == null) continue;
            String targetPkg = readSandboxTargetPackage(pm, ri.activityInfo.packageName);
            if (targetPkg == null || !canResolveWithPackage(pm, intent, targetPkg)) continue;
            candidateTargets.add(targetPkg);
        }

        if (candidateTargets.size() == 1) return candidateTargets.iterator().next();
        // Two or more distinct targets are ambiguous: they are logged and the Intent is left
        // unconstrained.
        if (candidateTargets.size() > 1) {
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.warn(TAG, new String(message, StandardCharsets.UTF_8) + candidateTargets);
        }
        return null;
    }

    // Returns the target package declared in the meta-data of a sandboxed app, or null.
    private static String readSandboxTargetPackage(PackageManager pm, String packageName) {
        if (packageName == null || packageName.length() == 0) return null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (info.applicationInfo == null) return null;
            if (!SandboxRegistry.isSandboxed(info.applicationInfo)) return null;
            Bundle meta = info.applicationInfo.metaData;
            if (meta == null) return null;
            String targetPkg = meta.getString(MetaKeys.TARGET_PACKAGE_KEY);
            return targetPkg != null && targetPkg.length() > 0 ? targetPkg : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Probes a copy with the component cleared and the package set to targetPkg. It returns true
     * only when some hit's activity belongs exactly to targetPkg. Query failures are logged and
     * give false.
     */
    private static boolean canResolveWithPackage(PackageManager pm, Intent intent, String targetPkg) {
        try {
            Intent probe = new Intent(intent);
            probe.setComponent(null);
            probe.setPackage(targetPkg);
            List<ResolveInfo> hits = pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
            if (hits == null) return false;
            for (ResolveInfo hit : hits) {
                if (hit != null && hit.activityInfo != null && targetPkg.equals(hit.activityInfo.packageName)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            byte[] prefix = {};
            byte[] prefixKey = {};
            for (int i = 0, k = 0; i < prefix.length; i++, k++) {
                if (k >= 8) k = 0;
                prefix[i] ^= prefixKey[k];
            }
            byte[] separator = {85, -52};
            byte[] separatorKey = {};
            for (int i = 0, k = 0; i < 2; i++, k++) {
                if (k >= 8) k = 0;
                separator[i] ^= separatorKey[k];
            }
            LogUtil.warn(TAG, new String(prefix, StandardCharsets.UTF_8) + targetPkg
                    + new String(separator, StandardCharsets.UTF_8) + t.getMessage());
        }
        return false;
    }

    /**
     * Both objects must be instances of boundary. Copies every non-static field declared on
     * boundary and its superclasses below Object, skipping fields declared only by subclasses of
     * boundary. Values are copied as references, so source and target share the same referenced
     * objects afterwards.
     */
    public static void copyFieldsStrict(Object source,
                                                  Object target,
                                                  Class<?> boundary) throws IllegalAccessException {
        if (source == null || target == null || boundary == null
                || !boundary.isInstance(source) || !boundary.isInstance(target)) {
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= messageKey.length) k = 0;
                message[i] ^= messageKey[k];
            }
            throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8));
        }
        for (Class<?> current = boundary; current != null && current != Object.class;
             current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(target, field.get(source));
            }
        }
    }

    /**
     * Identity compare-and-set with no locking. It returns true without writing when the field
     * already holds replacement, and false when it holds anything other than current. After a
     * write it re-reads to confirm. Example: field holds the guard, current is the guard and
     * replacement is origin, so it writes and returns true.
     */
    public static boolean replaceFieldIfOwned(Object owner,
                                                        Field field,
                                                        Object current,
                                                        Object replacement) throws IllegalAccessException {
        Object stored = field.get(owner);
        if (stored == replacement) return true;
        if (stored != current) return false;
        field.set(owner, replacement);
        return field.get(owner) == replacement;
    }

    /**
     * Synchronized so install, lifecycle callbacks and disableInstrumentationHook cannot install
     * or restore at the same time. It returns at once once hooked or disabled.
     */
    private static synchronized void ensureInstrumentationHooked() {
        if (hookDisabled || guardInstrumentation != null) return;
        GuardInstrumentation candidate = null;
        try {
            Object activityThread = currentActivityThread();
            Field field = activityThread.getClass().getDeclaredField(
                    XorDecoder.decode(new byte[]{}, new byte[]{}));
            field.setAccessible(true);
            Instrumentation origin = (Instrumentation) field.get(activityThread);
            // A guard already in place is adopted, never wrapped a second time.
            if (origin instanceof GuardInstrumentation) {
                guardInstrumentation = (GuardInstrumentation) origin;
                return;
            }
            // Wrapping a subclass could lose its overrides, so anything but the exact framework
            // class disables the hook permanently.
            if (!isSafeInstrumentationOriginClass(origin.getClass())) {
                hookDisabled = true;
                LogUtil.warn(TAG,
                        XorDecoder.decode(new byte[]{}, new byte[]{}).concat(origin.getClass().getName()));
                return;
            }
            OriginMethods methods = OriginMethods.resolve(origin);
            Field activityField = Activity.class.getDeclaredField(
                    XorDecoder.decode(new byte[]{}, new byte[]{}));
            activityField.setAccessible(true);
            candidate = new GuardInstrumentation(origin, methods, activityThread, field, activityField);
            // Copies origin's state into the guard before publishing it, so the framework never
            // calls a guard with empty fields.
            copyFieldsStrict(origin, candidate, Instrumentation.class);
            // From here the ActivityThread hands out the guard. Activities already attached keep
            // their own origin reference, which is why restoreActivityOriginIfOwned exists.
            field.set(activityThread, candidate);
            guardInstrumentation = candidate;
            LogUtil.info(TAG, XorDecoder.decode(new byte[]{}, new byte[]{}) + origin.getClass().getName()
                    + XorDecoder.decode(new byte[]{}, new byte[]{}) + GuardInstrumentation.class.getSimpleName());
        } catch (Throwable t) {
            // Any failure disables the hook for good. If the guard was already written,
            // restoreOriginIfInstalled puts origin back, but only while the guard is still there.
            hookDisabled = true;
            guardInstrumentation = null;
            if (candidate != null) {
                try {
                    candidate.restoreOriginIfInstalled();
                } catch (Exception restoreError) {
                    byte[] restoreMessage = {};
                    byte[] restoreMessageKey = {};
                    for (int i = 0, k = 0; i < restoreMessage.length; i++, k++) {
                        if (k >= 8) k = 0;
                        restoreMessage[i] ^= restoreMessageKey[k];
                    }
                    LogUtil.debug(TAG, new String(restoreMessage, StandardCharsets.UTF_8));
                }
            }
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.warn(TAG, new String(message, StandardCharsets.UTF_8) + t.getMessage());
        }
    }

    /**
     * Disables the hook and clears guardInstrumentation only if it still points at this hook. It
     * returns whether origin is back in the ActivityThread, and a reflection error during restore
     * counts as false.
     */
    private static synchronized boolean disableInstrumentationHook(GuardInstrumentation hook,
                                                               Method method,
                                                               Throwable cause) {
        hookDisabled = true;
        if (guardInstrumentation == hook) {
            guardInstrumentation = null;
        }
        boolean restored;
        try {
            restored = hook.restoreOriginIfInstalled();
        } catch (Exception e) {
            byte[] message = {};
            byte[] messageKey = {};
            for (int i = 0, k = 0; i < message.length; i++, k++) {
                if (k >= 8) k = 0;
                message[i] ^= messageKey[k];
            }
            LogUtil.debug(TAG, new String(message, StandardCharsets.UTF_8));
            restored = false;
        }
        byte[] prefix = {};
        byte[] prefixKey = {};
        for (int i = 0, k = 0; i < prefix.length; i++, k++) {
            if (k >= 8) k = 0;
            prefix[i] ^= prefixKey[k];
        }
        byte[] separator = {};
        byte[] separatorKey = {};
        for (int i = 0, k = 0; i < separator.length; i++, k++) {
            if (k >= 8) k = 0;
            separator[i] ^= separatorKey[k];
        }
        LogUtil.debug(TAG, new String(prefix, StandardCharsets.UTF_8) + method.getName()
                + new String(separator, StandardCharsets.UTF_8) + restored);
        return restored;
    }

    /**
     * Reflective static call on the framework class. A null result throws, so
     * ensureInstrumentationHooked's catch disables the hook.
     */
    private static Object currentActivityThread() throws Exception {
        Class<?> activityThreadClass = Class.forName(XorDecoder.decode(new byte[]{}, new byte[]{}));
        Method method = activityThreadClass.getDeclaredMethod(
                XorDecoder.decode(new byte[]{}, new byte[]{}));
        method.setAccessible(true);
        Object activityThread = method.invoke(null);
        if (activityThread == null) {
            throw new IllegalStateException(XorDecoder.decode(new byte[]{}, new byte[]{}));
        }
        return activityThread;
    }

    /**
     * Walks from owner up the superclass chain with getDeclaredMethod, so non-public methods on a
     * base class are found. Interfaces are not searched. It throws with just the name when no
     * class declares the method.
     */
    private static Method findMethod(Class<?> owner,
                                     String name,
                                     Class<?>[] parameterTypes) throws NoSuchMethodException {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Pre-created and created events record only ad activities. Resumed records any activity, so
     * the foreground one wins. Destroyed clears the reference only when it still points at that
     * activity.
     */
    private static void registerLifecycleCallbacks(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                ensureInstrumentationHooked();
                if (isAdActivity(activity)) {
                    topActivityRef = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ensureInstrumentationHooked();
                if (isAdActivity(activity)) {
                    topActivityRef = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ensureInstrumentationHooked();
                topActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (topActivityRef.get() == activity) {
                    topActivityRef = new WeakReference<>(null);
                }
            }
        });
    }
}
