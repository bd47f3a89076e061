package yesman.epicfight.api.client.model.rebake;

import java.util.Locale;

/**
 * Joint ids of the Epic Fight humanoid skeleton, and the body regions built from them.
 */
public final class JointNames {
    public static final int ROOT = 0;
    public static final int THIGH_R = 1;
    public static final int LEG_R = 2;
    public static final int KNEE_R = 3;
    public static final int THIGH_L = 4;
    public static final int LEG_L = 5;
    public static final int KNEE_L = 6;
    public static final int TORSO = 7;
    public static final int CHEST = 8;
    public static final int HEAD = 9;
    public static final int SHOULDER_R = 10;
    public static final int ARM_R = 11;
    public static final int HAND_R = 12;
    public static final int ELBOW_R = 14;
    public static final int SHOULDER_L = 15;
    public static final int ARM_L = 16;
    public static final int HAND_L = 17;
    public static final int ELBOW_L = 19;

    private JointNames() {
    }

    /**
     * The crease joint sitting between the two given joints (knee or elbow), or {@code -1} when the
     * pair has none.
     */
    public static int creaseJoint(int bone1, int bone2) {
        // Order does not matter: creaseJoint(LEG_R, THIGH_R) also gives KNEE_R.
        int lo = Math.min(bone1, bone2);
        int hi = Math.max(bone1, bone2);

        if (lo == THIGH_R && hi == LEG_R) {
            return KNEE_R;
        } else if (lo == THIGH_L && hi == LEG_L) {
            return KNEE_L;
        } else if (lo == ARM_R && hi == HAND_R) {
            return ELBOW_R;
        } else if (lo == ARM_L && hi == HAND_L) {
            return ELBOW_L;
        }

        return -1;
    }

    /**
     * A part of the body, with a fallback joint and the joints it allows.
     */
    public enum Region {
        UNKNOWN(JointNames.ROOT),
        HEAD_REGION(JointNames.HEAD, JointNames.HEAD),
        TORSO_REGION(JointNames.CHEST, JointNames.TORSO, JointNames.CHEST),
        ARM_RIGHT(JointNames.ARM_R, JointNames.SHOULDER_R, JointNames.ARM_R, JointNames.HAND_R, JointNames.ELBOW_R),
        ARM_LEFT(JointNames.ARM_L, JointNames.SHOULDER_L, JointNames.ARM_L, JointNames.HAND_L, JointNames.ELBOW_L),
        LEG_RIGHT(JointNames.THIGH_R, JointNames.THIGH_R, JointNames.LEG_R, JointNames.KNEE_R),
        LEG_LEFT(JointNames.THIGH_L, JointNames.THIGH_L, JointNames.LEG_L, JointNames.KNEE_L);

        /** The joint to fall back on for this region. */
        public final int fallbackJoint;
        private final int[] allowed;

        /**
         * The first argument is the fallback and the rest are the permitted joints; the fallback
         * is listed again when it is also permitted.
         */
        Region(int fallbackJoint, int... allowed) {
            this.fallbackJoint = fallbackJoint;
            this.allowed = allowed;
        }

        public boolean permits(int joint) {
            // UNKNOWN permits every joint, since its allowed list is empty.
            if (this == UNKNOWN) {
                return true;
            }

            for (int j : this.allowed) {
                if (j == joint) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The region a model path belongs to, read from the words in its segments.
     */
    public static Region regionOf(String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) {
            return Region.UNKNOWN;
        }

        // The first segment that names a region wins.
        for (String segment : modelPath.split("/")) {
            // A capture's group name ends in its texture's path, whose words name no region.
            if (segment.startsWith("capture:")) {
                break;
            }

            // For example, in "armor/left_boot" the segment "armor" becomes empty and gives
            // nothing, then "left_boot" gives LEG_LEFT.
            Region region = regionOfSegment(segment);

            if (region != Region.UNKNOWN) {
                return region;
            }
        }

        return Region.UNKNOWN;
    }

    /**
     * Guesses a region from where a point sits, by its height and its lateral offset.
     */
    public static Region regionByPosition(float centerX, float centerY, float centerZ) {
        // Height bands: above 1.55 is head and below 0.7 is legs, while 0.7 to 0.8 and 1.45 to
        // 1.55 are unknown.
        if (centerY > 1.55F) {
            return Region.HEAD_REGION;
        } else if (centerY < 0.7F) {
            // Non-negative X counts as the right side.
            return centerX >= 0F ? Region.LEG_RIGHT : Region.LEG_LEFT;
        } else if (centerY < 0.8F || centerY > 1.45F) {
            return Region.UNKNOWN;
        }

        // Between 0.8 and 1.45, beyond 0.32 is an arm, within 0.22 is the torso, and in between is
        // unknown. For example, (0.4, 1.2, 0) gives ARM_RIGHT. centerZ is not used.
        float lateral = Math.abs(centerX);

        if (lateral > 0.32F) {
            return centerX >= 0F ? Region.ARM_RIGHT : Region.ARM_LEFT;
        } else if (lateral < 0.22F) {
            return Region.TORSO_REGION;
        }

        return Region.UNKNOWN;
    }

    private static Region regionOfSegment(String segment) {
        // Groups created by a capture carry no region in their name.
        if (segment != null && segment.startsWith("capture:")) {
            return Region.UNKNOWN;
        }

        String normalized = normalise(segment);

        if (normalized.isEmpty()) {
            return Region.UNKNOWN;
        }

        // "armor" contains "arm", so a leading one is dropped before matching; otherwise every
        // armor segment would count as an arm.
        if (normalized.startsWith("armor")) {
            normalized = normalized.substring("armor".length());
        }

        boolean left = mentionsSide(normalized, "left", 'l');
        boolean right = mentionsSide(normalized, "right", 'r');

        // Order matters: leg words are tried before arm, head and torso words, so a segment
        // matching several lists goes to the first one. Matching is by substring.
        if (contains(normalized, "leg", "boot", "shoe", "pants", "trouser", "thigh", "knee", "shin", "calf", "foot", "feet", "greave", "sabaton")) {
            // With no side named, leg and arm parts fall back to the torso. When both sides are
            // named, left wins.
            return left ? Region.LEG_LEFT : right ? Region.LEG_RIGHT : Region.TORSO_REGION;
        } else if (contains(normalized, "arm", "sleeve", "hand", "glove", "shoulder", "pauldron", "elbow", "bracer", "gauntlet", "wrist")) {
            return left ? Region.ARM_LEFT : right ? Region.ARM_RIGHT : Region.TORSO_REGION;
        } else if (contains(normalized, "head", "helmet", "helm", "hat", "hair", "face", "mask", "horn", "ear", "crown", "visor", "skull")) {
            return Region.HEAD_REGION;
        } else if (contains(normalized, "body", "torso", "chest", "jacket", "waist", "belt", "hip", "pelvis", "spine", "cape", "cloak", "back", "chestplate", "cuirass", "tabard", "skirt")) {
            return Region.TORSO_REGION;
        }

        return Region.UNKNOWN;
    }

    private static boolean contains(String haystack, String... needles) {
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }

        return false;
    }

    private static boolean mentionsSide(String normalized, String word, char letter) {
        // Either the full word appears anywhere, or a lone side letter sits at an end: "l_boot"
        // and "boot_r" name a side, but "lboot" does not.
        if (normalized.contains(word)) {
            return true;
        }

        // A single side letter at either end, set off from the rest by a non-letter, also counts.
        return normalized.length() > 1 && normalized.charAt(0) == letter && !Character.isLetter(normalized.charAt(1))
                || normalized.length() > 1 && normalized.charAt(normalized.length() - 1) == letter && !Character.isLetter(normalized.charAt(normalized.length() - 2));
    }

    private static String normalise(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);

            // Runs of other characters collapse to one '_' and leading ones are dropped, so
            // "Left--Arm " becomes "left_arm_".
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toLowerCase(c));
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
                sb.append('_');
            }
        }

        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
