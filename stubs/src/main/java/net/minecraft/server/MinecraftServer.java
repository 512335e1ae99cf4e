// Stand-in for the Minecraft dedicated server: loads the mod, then runs the commands read from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.simple.SimpleChannel;

public class MinecraftServer {
    /** The players online, by name. */
    public static final Map<String, ServerPlayerEntity> PLAYERS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        ModLoader.load(Paths.get(""));
        SimpleChannel channel = new SimpleChannel();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                // Unlike the real server's console, this loop knows only send, broadcast, logout
                // and wait, and send puts a player online by name instead of waiting for a login.
                switch (w[0]) {
                    case "send":
                        ServerPlayerEntity player = PLAYERS.computeIfAbsent(w[1], ServerPlayerEntity::new);
                        send(channel, PacketDistributor.PLAYER.with(() -> player), w[2]);
                        break;
                    case "broadcast":
                        send(channel, PacketDistributor.ALL.noArg(), w[1]);
                        break;
                    case "logout":
                        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(PLAYERS.remove(w[1])));
                        break;
                    case "wait":
                        Thread.sleep(Long.parseLong(w[1]) * 50);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown command");
                }
            } catch (Exception e) {
                System.out.println("error in '" + line + "': " + e);
            }
        }
    }

    private static void send(SimpleChannel channel, PacketDistributor.PacketTarget target, String className) throws Exception {
        Object message = Class.forName(className).getConstructor().newInstance();
        int before = delivered();
        channel.send(target, message);
        if (delivered() == before) System.out.println(className + " not delivered");
    }

    private static int delivered() { return PLAYERS.values().stream().mapToInt(p -> p.received).sum(); }
}
