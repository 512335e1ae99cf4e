package dev.mitaren.netguard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.fml.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compiles regex rules from config and checks if an outbound packet should be throttled.
 * Thread-safe.
 */
public final class ThrottleRules {
    private ThrottleRules(){}

    private static final Logger LOG = LogManager.getLogger("DDSS2NetGuard");

    /**
     * A compiled rule. The interval is clamped at zero and kept in nanoseconds for comparison with
     * System.nanoTime().
     */
    static final class Rule {
        final Pattern pattern;
        final int minTicks;
        final long minNs;
        Rule(Pattern p, int ticks){
            this.pattern = p;
            this.minTicks = Math.max(0, ticks);
            // The 50L keeps the product in long arithmetic, so large tick counts cannot overflow
            // int. 20 ticks -> 1000 ms -> 1_000_000_000 ns.
            this.minNs = this.minTicks * 50L * 1_000_000L; // ticks -> ms -> ns
        }
    }

    // State
    private static volatile List<Rule> rules = Collections.emptyList();

    // Storage:
    // Key: fully qualified message class name -> Value: Timestamp
    private static final Map<String, Long> lastSentGlobal = new ConcurrentHashMap<>();

    // Key: message class name -> Value: Map<PlayerUUID, Timestamp>
    private static final Map<String, Map<UUID, Long>> lastSentPerPlayer = new ConcurrentHashMap<>();

    // Cache to resolve the player UUID from a packet target.
    private static final Map<Class<?>, Function<PacketDistributor.PacketTarget, UUID>> accessorCache = new ConcurrentHashMap<>();

    // Debugging
    private static final Map<String, Long> dropCount = new ConcurrentHashMap<>();
    private static volatile boolean logDrops = false;

    public static void setLogDrops(boolean enable){ logDrops = enable; }

    public static void logActiveRules(){
        List<Rule> rs = rules;
        LOG.info("[NetGuard] Loaded {} throttle rule(s):", rs.size());
        int i = 0;
        for (Rule r : rs) {
            LOG.info("  [{}] /{}/ : {} ticks", ++i, r.pattern.pattern(), r.minTicks);
        }
    }

    /**
     * A null list yields no rules. Blank lines, lines starting with '#' and lines without a colon
     * are skipped. A bad tick number or regex drops only that entry. For example, ".*Foo:Bar.*:20"
     * gives the regex ".*Foo:Bar.*" and 20 ticks.
     */
    public static void reloadFromConfig(List<? extends String> lines){
        List<Rule> out = new ArrayList<>();
        if (lines != null) {
            for (String raw : lines) {
                if (raw == null) continue;
                String s = raw.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                int colon = s.lastIndexOf(':');
                if (colon < 0) continue;
                String regex = s.substring(0, colon).trim();
                String ticksStr = s.substring(colon + 1).trim();
                try {
                    int ticks = Integer.parseInt(ticksStr);
                    out.add(new Rule(Pattern.compile(regex), ticks));
                } catch (Exception ignored) {}
            }
        }
        rules = Collections.unmodifiableList(out);
        // Old timestamps and accessors are cleared so they do not carry over into the new rules.
        lastSentGlobal.clear();
        lastSentPerPlayer.clear();
        dropCount.clear();
        accessorCache.clear(); // Clear cache on config reload.
    }

    /** Decide if we should throttle this outbound message. */
    public static boolean shouldThrottle(PacketDistributor.PacketTarget target, Object msg){
        if (msg == null) return false;
        List<Rule> localRules = rules;
        if (localRules.isEmpty()) return false;

        // Find the longest (strictest) throttle interval that matches this packet class.
        String cls = msg.getClass().getName();
        long minNs = -1;
        for (Rule r : localRules){
            // find() is unanchored, so a rule matches anywhere in the class name. If rules of 20
            // and 40 ticks both match, 40 ticks (2 s) wins.
            if (r.pattern.matcher(cls).find()){
                if (r.minNs > minNs){ minNs = r.minNs; }
            }
        }
        // Sends are never throttled when no rule matches or every matching rule has 0 ticks.
        if (minNs <= 0) return false;

        long now = System.nanoTime();
        UUID playerId = getPlayerUUID(target); // Resolve player from the target.

        // If we have a player UUID, use per-player throttling.
        if (playerId != null){
            // Timestamps are keyed by class, then by player, so one player's sends do not throttle
            // another's.
            Map<UUID, Long> per = lastSentPerPlayer.computeIfAbsent(cls, k -> new ConcurrentHashMap<>());
            boolean throttled = isThrottled(per, playerId, now, minNs);
            if (throttled) logDrop(cls, "player=" + playerId);
            return throttled;
        }

        // Otherwise, it's a global message (broadcast), so throttle globally.
        boolean throttled = isThrottled(lastSentGlobal, cls, now, minNs);
        if (throttled) logDrop(cls, "global");
        return throttled;
    }

    /**
     * Lock-free check. It returns true only inside the cooldown window. Otherwise it records now
     * as the last send and returns false. A failed putIfAbsent or replace means another thread
     * changed the entry, so the check repeats.
     */
    private static <K> boolean isThrottled(Map<K, Long> map, K key, long now, long minNs) {
        while (true) {
            Long last = map.get(key);
            if (last == null) {
                // Not seen before, attempt to claim the slot.
                if (map.putIfAbsent(key, now) == null) {
                    return false; // We won the race, send it.
                }
                // CAS failed, another thread was faster. Loop to re-evaluate.
                continue;
            }

            long delta = now - last;
            // A negative delta means the stored timestamp is newer; allow the send.
            if (delta >= minNs || delta < 0) {
                // Attempt to update the timestamp. If successful, allow send.
                // If it fails, it will loop again and re-evaluate the new timestamp.
                if (map.replace(key, last, now)) {
                    return false;
                }
                // Failed to update, loop again to re-evaluate.
                continue;
            }

            // Still in cooldown window.
            return true;
        }
    }

    /**
     * Resolves the player UUID associated with a packet target.
     * It uses a cache to find a fast accessor method via reflection.
     */
    private static UUID getPlayerUUID(PacketDistributor.PacketTarget target) {
        if (target == null) return null;

        // Cache the accessor logic based on the class of the PacketTarget.
        Function<PacketDistributor.PacketTarget, UUID> fn = accessorCache.computeIfAbsent(target.getClass(), ThrottleRules::buildAccessor);

        // Any accessor failure is treated as "no player", which means global throttling.
        try {
            return fn.apply(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries a getPlayer method first. Failing that, it uses the first instance field declared on
     * clazz itself of type ServerPlayerEntity, UUID or Supplier, in the unspecified order
     * getDeclaredFields returns. If none is found, every target of this class resolves to null.
     */
    private static Function<PacketDistributor.PacketTarget, UUID> buildAccessor(Class<?> clazz) {
        // Attempt 1: Look for a public/private `getPlayer()` method.
        try {
            Method tmp;
            try {
                // getMethod finds public methods, including inherited ones. getDeclaredMethod
                // finds non-public methods declared on clazz only.
                tmp = clazz.getMethod("getPlayer");
            } catch (NoSuchMethodException e) {
                tmp = clazz.getDeclaredMethod("getPlayer");
            }
            tmp.setAccessible(true);
            final Method m = tmp;
            return t -> {
                try {
                    Object res = m.invoke(t);
                    return (res instanceof ServerPlayerEntity) ? ((ServerPlayerEntity) res).func_110124_au() : null;
                } catch (Throwable ignored) {
                    return null;
                }
            };
        } catch (Throwable ignored) {}

        // Attempt 2: Scan fields for a ServerPlayerEntity, UUID or Supplier.
        Field[] fields;
        try {
            fields = clazz.getDeclaredFields();
        } catch (Throwable ignored) {
            fields = new Field[0];
        }

        for (Field f : fields) {
            try {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (ServerPlayerEntity.class.isAssignableFrom(t)) {
                    return target -> {
                        try {
                            Object v = f.get(target);
                            return (v instanceof ServerPlayerEntity) ? ((ServerPlayerEntity) v).func_110124_au() : null;
                        } catch (Throwable ignored) {
                            return null;
                        }
                    };
                }
                if (UUID.class.isAssignableFrom(t)) {
                    return target -> {
                        try {
                            Object v = f.get(target);
                            return (v instanceof UUID) ? (UUID) v : null;
                        } catch (Throwable ignored) {
                            return null;
                        }
                    };
                }
                // Only the first matching field is used. A Supplier that yields something other
                // than a ServerPlayerEntity gives null, and later fields are not tried.
                if (Supplier.class.isAssignableFrom(t)) {
                    return target -> {
                        try {
                            Object sup = f.get(target);
                            if (!(sup instanceof Supplier)) return null;
                            Object v = ((Supplier<?>) sup).get();
                            return (v instanceof ServerPlayerEntity) ? ((ServerPlayerEntity) v).func_110124_au() : null;
                        } catch (Throwable ignored) {
                            return null;
                        }
                    };
                }
            } catch (Throwable ignored) {}
        }

        // Give up.
        return target -> null;
    }

    private static void logDrop(String cls, String mode){
        if (!logDrops) return;
        // Log only when the drop count is a power of two.
        long c = dropCount.merge(cls, 1L, Long::sum);
        // c & (c - 1) clears the lowest set bit, so it is zero only for powers of two. Counts 1,
        // 2, 4 and 8 are logged; for 6, 6 & 5 = 4, so it is skipped.
        if ((c & (c - 1)) == 0) {
            LOG.info("[NetGuard] throttled {} ({}, drops={})", cls, mode, c);
        }
    }

    /**
     * Inner maps may be left empty. NetGuardEvents prunes them after calling this.
     */
    public static void clearDataForPlayer(UUID playerUUID) {
        if (playerUUID == null) return;
        for (Map<UUID, Long> playerMap : lastSentPerPlayer.values()) {
            playerMap.remove(playerUUID);
        }
    }

    // Required by NetGuardEvents for cleanup.
    static Map<String, Map<UUID, Long>> getPerPlayerMapView() {
        return lastSentPerPlayer;
    }
}
