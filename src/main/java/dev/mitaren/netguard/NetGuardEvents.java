package dev.mitaren.netguard;

import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Event handler for cleanup tasks. */
@Mod.EventBusSubscriber(modid = DDSS2NetGuard.MODID)
public final class NetGuardEvents {
    private NetGuardEvents() {}

    /**
     * Cleans up per-player throttle data when a player logs out,
     * so the in-memory maps do not keep entries for players who left.
     */
    @SubscribeEvent
    public static void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player entries are keyed by server player UUIDs, so other logout events have nothing
        // to clear.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        final UUID uuid = event.getPlayer().func_110124_au();

        ThrottleRules.clearDataForPlayer(uuid);

        // Drop message maps that became empty.
        pruneEmptyPerMessageMaps();
    }

    /**
     * Iterates through the per-player map and removes any message-specific maps
     * that are now empty, keeping the top-level map clean.
     */
    private static void pruneEmptyPerMessageMaps() {
        Map<String, Map<UUID, Long>> outer = ThrottleRules.getPerPlayerMapView();
        // Removing entries while iterating a ConcurrentHashMap view does not throw.
        for (Map.Entry<String, Map<UUID, Long>> e : outer.entrySet()) {
            Map<UUID, Long> inner = e.getValue();
            if (inner == null || inner.isEmpty()) {
                // The two-argument remove deletes the entry only if it still maps to this same
                // inner map, so a replacement map is left alone.
                outer.remove(e.getKey(), inner);
            }
        }
    }
}
