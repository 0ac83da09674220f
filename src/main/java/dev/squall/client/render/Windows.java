package dev.squall.client.render;

import dev.squall.client.SquallClient;
import dev.squall.client.StormState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Rain drops and frost on the glass around the player. The glass in a box around
 *  the player is scanned into one mesh, which is rebuilt when the player moves, the
 *  world is edited, or every couple of seconds. */
public final class Windows {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /**
     * The scan covers 33 by 17 by 33 blocks, which is 18,513 reads per rebuild.
     */
    private static final int RADIUS = 16;
    private static final int HEIGHT = 8;

    /**
     * Pane sheets sit 0.07 either side of the block centre. An unjoined side stops at the 7/16 to
     * 9/16 post.
     */
    private static final float PANE = 0.07f;
    /**
     * Full-block sheets sit this far outside the block's own faces.
     */
    private static final float FACE = 0.006f;
    private static final float POST_LOW = 7f / 16f;
    private static final float POST_HIGH = 9f / 16f;

    /** Re-scan this often. */
    private static final double REBUILD_SECONDS = 2.0;

    private static GpuMesh mesh;
    /** Number of quads in the mesh. */
    private static int quads;

    private static int anchorX;
    private static int anchorY;
    private static int anchorZ;

    private static int builtEdits;

    /** Whether the last build was scanning for frost.*/
    private static boolean builtFrost;
    /**
     * Far in the past, so the first prepare always rebuilds.
     */
    private static double builtAt = -1e9;
    private static ClientLevel builtFor;

    private static int draws;
    private static boolean broken;

    private Windows() {}

    /** Whether we should scan for glass at all. */
    public static boolean active() {
        return SkyPainter.active()
            && ((SquallClient.config().rainOnWindows() && StormState.wetness > 0.05f) || frost() > 0.02f)
            && !broken;
    }

    /** How iced over the panes should look. 0 when frosted windows are off. */
    public static float frost() {
        return SquallClient.config().frostedWindows() ? StormState.frost : 0f;
    }

    public static int draws() { return draws; }

    public static int quads() { return quads; }

    public static boolean broken() { return broken; }

    public static void drawn() { draws++; }

    public static GpuMesh mesh() { return mesh; }

    /** Build this frame's drops if needed. Returns whether there is anything to draw. */
    public static boolean prepare() {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.level == null || mc.player == null) {
            return false;
        }
        try {
            BlockPos at = mc.player.blockPosition();
            // Small steps reuse the mesh. A move of more than 2 blocks sideways or 3 up or down
            // triggers a rebuild.
            boolean moved = Math.abs(at.getX() - anchorX) > 2
                || Math.abs(at.getZ() - anchorZ) > 2
                || Math.abs(at.getY() - anchorY) > 3;
            boolean stale = mc.level != builtFor
                || moved
                || Edits.generation() != builtEdits
                || (frost() > 0f) != builtFrost
                || StormState.time - builtAt > REBUILD_SECONDS
                || StormState.time < builtAt; // clock went backwards

            if (stale) {
                rebuild(mc.level, at);
            }
            // When no glass is nearby, mesh stays null, so nothing is drawn.
            return mesh != null && quads > 0;
        } catch (RuntimeException e) {
            fail("building the window drops failed", e);
            return false;
        }
    }

    /** The mesh is built relative to the anchor, so move it there from the camera. */
    public static Matrix4f modelView(Matrix4f base, double camX, double camY, double camZ) {
        // Vertices are stored relative to the anchor. This adds back the anchor's offset from the
        // camera.
        return new Matrix4f(base).translate(
            (float) (anchorX - camX),
            (float) (anchorY - camY),
            (float) (anchorZ - camZ)
        );
    }

    /** Everything the shader needs to animate the drops this frame. */
    public static Vector4f params() {
        return new Vector4f(
            StormState.wetness, StormState.rain,
            (float) (StormState.time % 3600), StormState.thunder
        );
    }

    public static void fail(String why, Throwable error) {
        // Once set, broken is never cleared here, so active() stays false and only the first
        // failure is logged.
        if (!broken) {
            broken = true;
            LOGGER.error("Squall turned off rain on windows: {}", why, error);
        }
    }

    private static boolean glassPane(BlockState state) {
        return GlassPanes.is(state);
    }

    /** Full glass blocks, found by the impermeable tag. */
    private static boolean glassBlock(BlockState state) {
        // Any block carrying this tag counts, not only glass.
        return state.is(BlockTags.IMPERMEABLE);
    }

    private static void rebuild(ClientLevel level, BlockPos at) {
        // The old mesh is handed to RainPainter.retireLater instead of being released here.
        if (mesh != null) {
            RainPainter.retireLater(mesh);
            mesh = null;
        }
        anchorX = at.getX();
        anchorY = at.getY();
        anchorZ = at.getZ();
        builtAt = StormState.time;
        builtEdits = Edits.generation();
        builtFrost = frost() > 0f;
        builtFor = level;

        // Each entry: world x, y, z, which way the plane faces (0 = z, 1 = x), its depth
        // in the block, whether it gets rain (1/0), whether it is frosted (1/0), and the
        // drop's two ends in block units along it.
        List<float[]> planes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dy = -HEIGHT; dy <= HEIGHT; dy++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    pos.set(anchorX + dx, anchorY + dy, anchorZ + dz);
                    BlockState state = level.getBlockState(pos);
                    if (glassPane(state)) {
                        boolean alongX = state.getValue(BlockStateProperties.EAST) || state.getValue(BlockStateProperties.WEST);
                        boolean alongZ = state.getValue(BlockStateProperties.NORTH) || state.getValue(BlockStateProperties.SOUTH);
                        // A pane joined east or west, or joined nowhere, gets a Z-facing sheet.
                        // One joined north or south gets an X-facing sheet, and a corner or cross
                        // gets both. Sheets reach the block edge only on joined sides.
                        if (alongX || !alongZ) {
                            addPlane(level, planes, pos, Direction.Axis.Z, 0.5f - PANE, 0.5f + PANE,
                                state.getValue(BlockStateProperties.WEST) ? 0f : POST_LOW,
                                state.getValue(BlockStateProperties.EAST) ? 1f : POST_HIGH);
                        }
                        if (alongZ) {
                            addPlane(level, planes, pos, Direction.Axis.X, 0.5f - PANE, 0.5f + PANE,
                                state.getValue(BlockStateProperties.NORTH) ? 0f : POST_LOW,
                                state.getValue(BlockStateProperties.SOUTH) ? 1f : POST_HIGH);
                        }
                    } else if (glassBlock(state)) {
                        // Full block: a drop sheet on each of its four side faces.
                        addPlane(level, planes, pos, Direction.Axis.Z, -FACE, 1f + FACE, 0f, 1f);
                        addPlane(level, planes, pos, Direction.Axis.X, -FACE, 1f + FACE, 0f, 1f);
                    }
                }
            }
        }

        // Each entry becomes one quad of 4 vertices.
        quads = planes.size();
        if (quads == 0) {
            return;
        }

        mesh = Meshes.mesh("Squall window drops", true, quads * 4, w -> {
            for (float[] p : planes) {
                int x = (int) p[0];
                int y = (int) p[1];
                int z = (int) p[2];
                // p[3] is 0 for Z-facing sheets and 1 for X-facing sheets.
                boolean faceZ = p[3] < 0.5f;
                float offset = p[4];
                float lo = p[7];
                float hi = p[8];

                float bx = x - anchorX;
                float by = y - anchorY;
                float bz = z - anchorZ;

                if (faceZ) {
                    // Positions are anchor-relative, but u and v are world coordinates, so they
                    // run on without a break from one block to the next.
                    corner(w, bx + lo, by, bz + offset, x + lo, y, p);
                    corner(w, bx + hi, by, bz + offset, x + hi, y, p);
                    corner(w, bx + hi, by + 1, bz + offset, x + hi, y + 1, p);
                    corner(w, bx + lo, by + 1, bz + offset, x + lo, y + 1, p);
                } else {
                    corner(w, bx + offset, by, bz + lo, z + lo, y, p);
                    corner(w, bx + offset, by, bz + hi, z + hi, y, p);
                    corner(w, bx + offset, by + 1, bz + hi, z + hi, y + 1, p);
                    corner(w, bx + offset, by + 1, bz + lo, z + lo, y + 1, p);
                }
            }
        });
    }

    private static void addPlane(ClientLevel level, List<float[]> planes, BlockPos pos,
                                 Direction.Axis axis, float near, float far, float lo, float hi) {
        Direction plus = axis == Direction.Axis.Z ? Direction.SOUTH : Direction.EAST;

        Biome biome = level.getBiome(pos).value();
        // Biomes without precipitation get no sheet at all, not even frost.
        if (!biome.hasPrecipitation()) {
            return;
        }
        // A side counts as open if the block one or two steps out can see the sky.
        boolean plusOpen = level.canSeeSky(pos.relative(plus))
            || level.canSeeSky(pos.relative(plus, 2));
        boolean minusOpen = level.canSeeSky(pos.relative(plus.getOpposite()))
            || level.canSeeSky(pos.relative(plus.getOpposite(), 2));

        // Cold biomes get frost instead of rain runs.
        boolean cold = biome.getBaseTemperature() < 0.15f;
        // A sheet is kept only with an open side, or when frost is showing in a cold biome.
        if (!plusOpen && !minusOpen && !(cold && frost() > 0f)) {
            return;
        }

        float kind = axis == Direction.Axis.Z ? 0f : 1f;
        float frosty = cold ? 1f : 0f;
        // One entry per face; a face gets rain only when its own side is open to the sky.
        planes.add(new float[] { pos.getX(), pos.getY(), pos.getZ(), kind, near, (minusOpen && !cold) ? 1f : 0f, frosty, lo, hi });
        // The first entry faces the minus side and this one faces the plus side. Cold panes never
        // get rain, only the frost flag.
        planes.add(new float[] { pos.getX(), pos.getY(), pos.getZ(), kind, far, (plusOpen && !cold) ? 1f : 0f, frosty, lo, hi });
    }

    private static void corner(MeshWriter w, float x, float y, float z, float u, float v, float[] p) {
        // Each vertex carries the rain and frost flags and the sheet's lo and hi ends.
        w.vertex(x, y, z, u, v, p[5], p[6], p[7], p[8]);
    }
}
