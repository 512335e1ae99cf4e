// Stand-in for Forge's SimpleChannel: send hands the message to its target. SimpleChannelSendMixin is applied to it.
package net.minecraftforge.fml.network.simple;

import net.minecraftforge.fml.network.PacketDistributor;

public class SimpleChannel {
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        target.send(message);
    }
}
