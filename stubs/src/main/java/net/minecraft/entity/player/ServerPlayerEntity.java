// Stand-in for Minecraft's server-side player: a name, a UUID made from it, and a count of the messages that reach it.
package net.minecraft.entity.player;

import java.util.UUID;

public class ServerPlayerEntity extends PlayerEntity {
    public final String name;
    public int received;

    public ServerPlayerEntity(String name) {
        super(UUID.nameUUIDFromBytes(name.getBytes()));
        this.name = name;
    }

    public void receive(Object message) {
        received++;
        System.out.println(name + " <- " + message.getClass().getName());
    }
}
