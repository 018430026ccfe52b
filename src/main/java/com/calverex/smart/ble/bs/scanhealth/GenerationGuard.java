/*
 * Guards deferred work against going stale. A caller starts a generation, issues a ticket per
 * token, and later runs work through runIfCurrent. The work runs only while the guard is active,
 * still in that generation, and holding the newest ticket for its token. beginGeneration and
 * deactivate both bump the counter and clear the token map, which voids every outstanding ticket.
 */
package com.calverex.smart.ble.bs.scanhealth;

import java.util.HashMap;
import java.util.Map;

/**
 * 世代守卫。
 * <p>
 * 用 {@link #beginGeneration()} 开启新一轮世代，再用 {@link #issueTicket(Object)} 为 token
 * 签发当前世代的 ticket；执行前调用 {@link #runIfCurrent} 再校验一次，
 * 持有旧世代或已被覆盖的 ticket 校验不过，任务不会执行。
 */
public final class GenerationGuard<T> {
    /**
     * Maps each token to the sequence of its most recently issued ticket; reissuing for a token
     * overwrites the entry, so older tickets for that token stop matching.
     */
    public final Map<T, Long> tokens = new HashMap<>();
    public long generation;
    /**
     * Never reset, not even by beginGeneration, so sequences stay distinct across generations of
     * one guard.
     */
    public long ticketSequence;
    public boolean active;

    public static final class Ticket<T> {
        public final T token;
        public final long generation;
        public final long sequence;

        public Ticket(T token, long generation, long sequence) {
            this.token = token;
            this.generation = generation;
            this.sequence = sequence;
        }
    }

    /**
     * 开启新一轮世代：递增世代、清空上一轮的 ticket，并把世代置为激活。
     */
    public synchronized long beginGeneration() {
        generation++;
        active = true;
        tokens.clear();
        return generation;
    }

    /**
     * 把世代收口：递增世代并关闭激活标记，上一轮所有 ticket 立刻作废。
     */
    public synchronized long deactivate() {
        generation++;
        active = false;
        tokens.clear();
        return generation;
    }

    public synchronized void removeToken(T token) {
        tokens.remove(token);
    }

    public synchronized long getGeneration() {
        return generation;
    }

    public synchronized Long getActiveGeneration() {
        return active ? Long.valueOf(generation) : null;
    }

    /**
     * Example: ticket A for token x gets sequence 1, then ticket B for x gets 2; the map now holds
     * 2, so A fails and B passes.
     */
    public final boolean isCurrentTicket(Ticket<T> ticket) {
        Long current = tokens.get(ticket.token);
        return current != null && current == ticket.sequence;
    }

    public Ticket<T> issueTicket(T token) {
        synchronized (this) {
            // Returns null while inactive, for example before the first beginGeneration or after
            // deactivate.
            if (!active || token == null) {
                return null;
            }
            ticketSequence++;
            tokens.put(token, ticketSequence);
            return new Ticket<>(token, generation, ticketSequence);
        }
    }

    /**
     * 同一把锁内一并校验 ticket/generation/active，通过才执行 task。与世代推进共用同一把锁，
     * 校验和执行之间不存在可被切代插入的间隙。
     */
    public boolean runIfCurrent(Ticket<T> ticket, Runnable task) {
        synchronized (this) {
            if (ticket == null || task == null
                    || !active
                    || generation != ticket.generation
                    || !isCurrentTicket(ticket)) {
                return false;
            }
            // The task runs while the lock is held, so beginGeneration or deactivate from another
            // thread waits until it returns.
            task.run();
            return true;
        }
    }

    /**
     * 与 {@link #runIfCurrent} 相同的校验，但不执行任务。
     */
    public synchronized boolean isValid(Ticket<T> ticket) {
        return ticket != null
                && active
                && generation == ticket.generation
                && isCurrentTicket(ticket);
    }

    public synchronized boolean isGeneration(long token) {
        return active && generation == token;
    }
}
