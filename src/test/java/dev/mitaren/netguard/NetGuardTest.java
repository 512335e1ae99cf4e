/*
 * Exercises the throttle the mod adds to SimpleChannel.send. Each test writes the mod's common
 * TOML config into a new server folder, has ModLoader.load construct the mod and read that config,
 * then sends messages and counts arrivals by each player's received counter. A rule pairs a
 * class-name pattern with an interval in ticks, and a matching message sent again within that
 * interval is expected to be dropped. Throttle state and MinecraftServer.PLAYERS are static, so
 * tests reload rules or clear the map before relying on them.
 */
package dev.mitaren.netguard;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.PacketDistributor.PacketTarget;
import net.minecraftforge.fml.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SavedDataSyncMessage;

/** The mod as the stand-in server loads it, sending through the SimpleChannel that Mixin transformed. */
class NetGuardTest {
    /**
     * Messages carry nothing, since rules are tested against their class names only; QuickSlow's
     * name contains both Quick and Slow.
     */
    static class Slow {}
    static class Quick {}
    static class QuickSlow {}
    static class Zero {}
    static class Other {}

    // Targets whose player is found by a private getPlayer(), a player field, a UUID field, or not at all.
    static class ByMethod extends PacketTarget {
        /**
         * Typed Object so that no field holds the player or a UUID; only the private getPlayer
         * yields it.
         */
        private final Object who;
        ByMethod(ServerPlayerEntity p) { super(() -> p); who = p; }
        private ServerPlayerEntity getPlayer() { return (ServerPlayerEntity) who; }
    }
    static class ByPlayer extends PacketTarget {
        final ServerPlayerEntity player;
        ByPlayer(ServerPlayerEntity p) { super(() -> p); player = p; }
    }
    static class ByUuid extends PacketTarget {
        final UUID id;
        ByUuid(ServerPlayerEntity p) { super(() -> p); id = p.func_110124_au(); }
    }
    static class ByNothing extends PacketTarget {
        ByNothing(ServerPlayerEntity p) { super(() -> p); }
    }

    @TempDir
    Path server;
    final SimpleChannel channel = new SimpleChannel();
    final ServerPlayerEntity alice = new ServerPlayerEntity("alice");
    final ServerPlayerEntity bob = new ServerPlayerEntity("bob");

    private void load(String config) throws Exception {
        // The path must match the one ModLoader builds, config/ + modId + -common.toml; a file
        // that exists is read and never rewritten.
        Files.write(Files.createDirectories(server.resolve("config")).resolve("ddss2netguard-common.toml"), config.getBytes());
        ModLoader.load(server);
    }

    /** How many of these messages reach the player. */
    private int delivered(ServerPlayerEntity player, Object... messages) {
        int before = player.received;
        for (Object message : messages) channel.send(PacketDistributor.PLAYER.with(() -> player), message);
        return player.received - before;
    }

    @Test
    void loadingWritesTheDefaultConfigAndItsRulesAct() throws Exception {
        ModLoader.load(server);
        String written = new String(Files.readAllBytes(server.resolve("config/ddss2netguard-common.toml")));
        assertTrue(written.contains("rules = [\".*WorldSavedData.*:20\", \".*SavedDataSyncMessage.*:20\"]"), written);
        assertTrue(written.contains("logDroppedPackets = false"), written);
        // Two in a row under the default of 20 ticks: the second is dropped.
        assertEquals(1, delivered(alice, new SavedDataSyncMessage(), new SavedDataSyncMessage()));
    }

    @Test
    void malformedRulesAreSkippedAndTheRestAct() throws Exception {
        // Only the last entry is expected to act; the others are malformed and must be skipped
        // without stopping the load.
        load("rules = [\"Quick 1000\", \"Zero:x\", \"Other(:1000\", \"\", \"#|Other:1000\", 7, \"(?:Slow):1000\"]");
        assertEquals(1, delivered(alice, new Slow(), new Slow()));
        assertEquals(6, delivered(alice, new Quick(), new Quick(), new Zero(), new Zero(), new Other(), new Other()));
    }

    @Test
    void sendsInsideTheStrictestMatchingIntervalAreDropped() throws Exception {
        load("rules = [\"Quick:2\", \"Slow:1000\", \"Zero:0\"]");
        assertEquals(1, delivered(alice, new Slow(), new Slow()));
        assertEquals(4, delivered(alice, new Zero(), new Zero(), new Other(), new Other()));
        // Both arrive: Slow was sent before but QuickSlow never was, so its interval runs from its
        // own last send, not from Slow's.
        assertEquals(2, delivered(alice, new Quick(), new QuickSlow()));
        Thread.sleep(500); // well past Quick's 2 ticks
        // 500 ms is 10 ticks at 50 ms each, so Quick's 2 ticks are over, but QuickSlow is held to
        // the longer of its two matches, Slow's 1000 ticks.
        assertEquals(1, delivered(alice, new Quick(), new QuickSlow()));
    }

    @Test
    void playerTargetsAreThrottledPerPlayerAndOthersGlobally() throws Exception {
        load("rules = [\"Slow:1000\"]");
        MinecraftServer.PLAYERS.put("alice", alice);
        MinecraftServer.PLAYERS.put("bob", bob);
        // ALL names no single player, so the second broadcast is expected to be dropped for
        // everyone, leaving one Slow each.
        channel.send(PacketDistributor.ALL.noArg(), new Slow());
        channel.send(PacketDistributor.ALL.noArg(), new Slow());
        // PLAYERS is static; it is emptied so that later ALL sends and other tests find no one.
        MinecraftServer.PLAYERS.clear();
        assertEquals(asList(1, 1), asList(alice.received, bob.received));

        List<Integer> bobGets = new ArrayList<>();
        for (Function<ServerPlayerEntity, PacketTarget> target : asList((Function<ServerPlayerEntity, PacketTarget>)
                p -> PacketDistributor.PLAYER.with(() -> p), ByMethod::new, ByPlayer::new, ByUuid::new, ByNothing::new)) {
            // Reloading is expected to clear timestamps; without it, bob's Slow from the previous
            // round would drop this one.
            ThrottleRules.reloadFromConfig(Collections.singletonList("Slow:1000"));
            int before = bob.received;
            channel.send(target.apply(alice), new Slow());
            channel.send(target.apply(bob), new Slow());
            bobGets.add(bob.received - before);
        }
        // Bob gets his Slow whenever the mod can find the player, by distributor, getPlayer, field
        // or UUID; from ByNothing it cannot, so alice's send throttles his.
        assertEquals(asList(1, 1, 1, 1, 0), bobGets);
    }

    @Test
    void dropsAreLoggedAtPowersOfTwoOnlyWhenEnabled() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            load("rules = [\"Slow:1000\"]\nlogDroppedPackets = true");
            // Five sends make one arrival and drops 1 to 4; with logging on, only drops 1, 2 and 4
            // are printed.
            delivered(alice, new Slow(), new Slow(), new Slow(), new Slow(), new Slow());
            load("rules = [\"Slow:1000\"]\nlogDroppedPackets = false");
            delivered(alice, new Slow(), new Slow());
        } finally {
            System.setOut(console);
        }
        List<String> drops = new ArrayList<>();
        for (Matcher m = Pattern.compile("drops=\\d+").matcher(out.toString()); m.find(); ) drops.add(m.group());
        assertEquals(asList("drops=1", "drops=2", "drops=4"), drops);
    }

    @Test
    void logoutOfAServerPlayerClearsItsTimestamps() throws Exception {
        load("rules = [\"Slow:1000\"]");
        assertEquals(1, delivered(alice, new Slow(), new Slow()));
        // A plain PlayerEntity with alice's UUID logs out; it is not a server player, so her
        // timestamp stays and the next Slow is dropped.
        MinecraftForge.EVENT_BUS.post(new PlayerLoggedOutEvent(new PlayerEntity(alice.func_110124_au())));
        assertEquals(0, delivered(alice, new Slow()));
        MinecraftForge.EVENT_BUS.post(new PlayerLoggedOutEvent(alice));
        assertTrue(ThrottleRules.getPerPlayerMapView().isEmpty());
        assertEquals(1, delivered(alice, new Slow()));
    }
}
