// Stand-in for Forge's PacketDistributor: targets for one player, or for every player on the stand-in server.
package net.minecraftforge.fml.network;

import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayerEntity> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>();

    @SuppressWarnings("unchecked")
    public PacketTarget with(Supplier<T> player) { return new PacketTarget((Supplier<ServerPlayerEntity>) player); }

    public PacketTarget noArg() { return new PacketTarget(null); }

    public static class PacketTarget {
        private final Supplier<ServerPlayerEntity> player;

        /** A null player means every player online. */
        public PacketTarget(Supplier<ServerPlayerEntity> player) { this.player = player; }

        public void send(Object message) {
            for (ServerPlayerEntity p : player == null ? MinecraftServer.PLAYERS.values() : Collections.singleton(player.get())) p.receive(message);
        }
    }
}
