package dev.mitaren.netguard;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Common config for per-message throttling. */
public final class ChannelThrottleConfig {
    private ChannelThrottleConfig(){}

    public static final ForgeConfigSpec SPEC;

    // Each entry: "<regex>:<minTicksBetween>"
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> RULES;

    public static final ForgeConfigSpec.BooleanValue LOG_DROPS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Entries are split at the last colon, so a regex may contain colons itself. Malformed
        // entries pass this check and are then skipped silently by ThrottleRules.reloadFromConfig.
        RULES = b
                .comment("Throttle rules for Forge SimpleChannel messages.",
                        "Format per entry:  <java-regex> : <minTicksBetweenSends>",
                        "20 ticks = 1 second")
                .defineList("rules",
                        Arrays.asList(
                                // Default rules for saved data sync messages
                                ".*WorldSavedData.*:20",      // Throttle WorldSavedData to once per second
                                ".*SavedDataSyncMessage.*:20" // Throttle explicit sync message
                        ),
                        // Ensure elements are strings
                        o -> o instanceof String
                );

        LOG_DROPS = b.comment("Log dropped/throttled packets to the console (debug).")
                .define("logDroppedPackets", false);

        // Built last so the spec covers every value defined above. DDSS2NetGuard registers it as a
        // COMMON config.
        SPEC = b.build();
    }
}
