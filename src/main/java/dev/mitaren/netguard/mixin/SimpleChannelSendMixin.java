/*
 * Hooks the start of SimpleChannel.send(PacketTarget, Object) and cancels the call when
 * ThrottleRules reports that the message class is still within its cooldown, either for the target
 * player or globally. A cancelled message is dropped without being sent.
 */
package dev.mitaren.netguard.mixin;

import dev.mitaren.netguard.ThrottleRules;

import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.simple.SimpleChannel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts SimpleChannel.send(PacketTarget, Object) to apply throttling.
 */
@Mixin(value = SimpleChannel.class, remap = false)
public abstract class SimpleChannelSendMixin {

    @Inject(
            method = "send(Lnet/minecraftforge/fml/network/PacketDistributor$PacketTarget;Ljava/lang/Object;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private <MSG> void netguard$checkSend(
            final PacketDistributor.PacketTarget target,
            final MSG msg,
            final CallbackInfo ci
    ) {
        // When shouldThrottle returns false it has already stored the current time, so each
        // allowed send starts a new cooldown window.
        if (ThrottleRules.shouldThrottle(target, msg)) {
            ci.cancel();
        }
    }
}
