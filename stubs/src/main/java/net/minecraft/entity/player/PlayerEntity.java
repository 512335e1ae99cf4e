// Stand-in for Minecraft's player: only its UUID.
package net.minecraft.entity.player;

import java.util.UUID;

public class PlayerEntity {
    private final UUID uuid;

    public PlayerEntity(UUID uuid) { this.uuid = uuid; }

    public UUID func_110124_au() { return uuid; }
}
