/*
 * Picks a rolling start budget by ScanStartReason: SESSION_REFRESH uses a session budget sized by
 * the config's session variant, NO_RESULT uses the general budget, and every other reason is
 * unlimited. Both budgets share the config's maintenance window length. A DISABLED variant builds
 * no session budget, so session refresh then always gets a disabled decision. inspect reads
 * without recording, while tryAcquire records a start only when it is allowed. Nothing in this
 * class synchronizes.
 */
package com.calverex.sdk.blescan.reliability;

import com.calverex.sdk.blelib.search.reliability.ScanStartReason;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rolling start budgets for no-result maintenance starts and session refresh starts.
 */
public final class MaintenanceBudget {
    public enum BudgetKind {
        NONE,
        GENERAL,
        SESSION
    }

    public static final class Decision {
        private final boolean allowed;
        private final boolean limited;
        private final boolean disabled;
        private final long nextAllowedElapsedMs;
        private final BudgetKind kind;
        private final int startsInWindow;

        private Decision(
                boolean allowed,
                boolean limited,
                boolean disabled,
                long nextAllowedElapsedMs,
                BudgetKind kind,
                int startsInWindow
        ) {
            this.allowed = allowed;
            this.limited = limited;
            this.disabled = disabled;
            this.nextAllowedElapsedMs = nextAllowedElapsedMs;
            this.kind = kind;
            this.startsInWindow = startsInWindow;
        }

        public static Decision disabled() {
            // Never allowed, with next allowed time Long.MAX_VALUE so no retry time is reached;
            // tagged SESSION because only session refresh produces it.
            return new Decision(false, false, true, Long.MAX_VALUE, BudgetKind.SESSION, 0);
        }

        public static Decision unlimited() {
            // Allowed with kind NONE and zero counts, for reasons no budget covers.
            return new Decision(true, false, false, 0L, BudgetKind.NONE, 0);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isLimited() {
            return limited;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public long getNextAllowedElapsedMs() {
            return nextAllowedElapsedMs;
        }

        public BudgetKind getKind() {
            return kind;
        }

        public int getStartsInWindow() {
            return startsInWindow;
        }
    }

    /**
     * Same window rule as CallbackStartGate but always enforcing: a start is recorded only if
     * fewer than maxStarts lie in (now - windowMs, now].
     */
    public static final class RollingBudget {
        private final int maxStarts;
        private final long windowMs;
        private final Deque<Long> starts = new ArrayDeque<>();

        public RollingBudget(int maxStarts, long windowMs) {
            if (maxStarts <= 0 || windowMs <= 0L) {
                throw new IllegalArgumentException("invalid rolling budget");
            }
            this.maxStarts = maxStarts;
            this.windowMs = windowMs;
        }

        private void prune(long now) {
            long cutoff = now - windowMs;
            while (!starts.isEmpty() && starts.peekFirst() <= cutoff) {
                starts.removeFirst();
            }
        }

        public Decision inspect(long now, BudgetKind kind) {
            prune(now);
            boolean limited = starts.size() >= maxStarts;
            // When limited, the oldest kept start plus windowMs is when it prunes; for example,
            // max 2, window 3600000, starts at 0 and 1000, now 5000 gives next 3600000.
            long next = limited ? starts.peekFirst() + windowMs : now;
            return new Decision(!limited, limited, false, next, kind, starts.size());
        }

        public Decision tryAcquire(long now, BudgetKind kind) {
            Decision decision = inspect(now, kind);
            if (decision.isAllowed()) {
                starts.addLast(now);
                // The returned decision counts this new start and reports now as the next allowed
                // time.
                return new Decision(true, false, false, now, kind, starts.size());
            }
            return decision;
        }

        public int size(long now) {
            prune(now);
            return starts.size();
        }
    }

    private final RollingBudget generalBudget;
    private final RollingBudget sessionBudget;
    private final boolean sessionEnabled;

    public MaintenanceBudget(ScanReliabilityConfig config) {
        generalBudget = new RollingBudget(
                config.getMaintenanceBudgetMaxStarts(),
                config.getMaintenanceBudgetWindowMs()
        );
        ScanReliabilityConfig.SessionVariant variant = config.getSessionVariant();
        // The session budget is null when disabled, so every use below checks sessionEnabled
        // first.
        sessionEnabled = variant != ScanReliabilityConfig.SessionVariant.DISABLED;
        sessionBudget = sessionEnabled ? new RollingBudget(
                variant.getHourlyBudget(),
                config.getMaintenanceBudgetWindowMs()
        ) : null;
    }

    public Decision inspect(ScanStartReason reason, long now) {
        if (reason == ScanStartReason.SESSION_REFRESH) {
            return sessionEnabled ? sessionBudget.inspect(now, BudgetKind.SESSION) : Decision.disabled();
        }
        return isGeneralMaintenance(reason) ? generalBudget.inspect(now, BudgetKind.GENERAL) : Decision.unlimited();
    }

    public Decision tryAcquire(ScanStartReason reason, long now) {
        if (reason == ScanStartReason.SESSION_REFRESH) {
            return sessionEnabled ? sessionBudget.tryAcquire(now, BudgetKind.SESSION) : Decision.disabled();
        }
        return isGeneralMaintenance(reason) ? generalBudget.tryAcquire(now, BudgetKind.GENERAL) : Decision.unlimited();
    }

    public int generalUsage(long now) {
        return generalBudget.size(now);
    }

    public int sessionUsage(long now) {
        // A disabled session reports zero usage.
        return sessionEnabled ? sessionBudget.size(now) : 0;
    }

    private static boolean isGeneralMaintenance(ScanStartReason reason) {
        // Only NO_RESULT counts as general maintenance.
        return reason == ScanStartReason.NO_RESULT;
    }
}
