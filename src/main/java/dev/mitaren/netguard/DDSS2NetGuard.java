/*
 * Registers the throttle settings as a common config and, once common setup fires, copies the rule
 * strings and the drop-logging flag into ThrottleRules and logs the compiled rules. The
 * constructor only wires things up; config values are read later, inside the setup work.
 */
package dev.mitaren.netguard;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Common entry point; registers the config. */
@Mod(DDSS2NetGuard.MODID)
public final class DDSS2NetGuard {
    public static final String MODID = "ddss2netguard";

    public DDSS2NetGuard() {
        // Register config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ChannelThrottleConfig.SPEC);

        // Setup common lifecycle events
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);
    }

    private void commonSetup(final FMLCommonSetupEvent e) {
        // enqueueWork defers this to the main thread after parallel mod setup. Reloading clears
        // every stored send time and the cached target lookups, so throttling starts from a clean
        // state.
        e.enqueueWork(() -> {
            // Reload rules from config
            ThrottleRules.reloadFromConfig(ChannelThrottleConfig.RULES.get());
            ThrottleRules.setLogDrops(ChannelThrottleConfig.LOG_DROPS.get());
            ThrottleRules.logActiveRules();
        });
    }
}
