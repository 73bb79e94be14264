/**
 * Reads little-endian unsigned values from Engine's byte stream, maps a signed pair onto a 0 to
 * 256 circular scale of 64 units per quadrant, fills '#' slots in Engine texts, and filters
 * playback requests against Config switches before passing them on to PlaybackController, which
 * holds the current session id.
 */
final class AudioCodecUtil {
    private static int bufferSize;
    
    static int readUnsignedByte() {
        return Engine.readByte() & 0xFF;
    }
    
    /**
     * Reads the low byte first: Java evaluates the left read before the right, so bytes 0x34 then
     * 0x12 give 0x1234.
     */
    static int readUnsignedShort() {
    	return (Engine.readByte() & 0xFF) | ((Engine.readByte() & 0xFF) << 8);
    }
    
    /**
     * Returns value times 16; the second argument is ignored.
     */
    static int shiftLeftFour(int value, int unused) {
        return value << 4;
    }
    
    /**
     * Here input is a ratio scaled by 256, so 256 gives 65536 / 1968 = 33 and 512 takes the second
     * branch, 64 - 131072 / 6576 = 45. The long arithmetic keeps input squared within range for
     * large ratios.
     */
    private static int computeCurve(int base, int maxVal, int input) {
    	if (input <= 256) {
    		// input up to 256 (ratio of at most 1.0)
    		return base + input * 256 / (1536 + 432 * input * input / 65536);
    	} else {
    		// input above 256, counted down from maxVal
    		return maxVal - (int) (((long) input << 8) / (432 + 6L * input * input / 256));
    	}
    }
    
    /**
     * The signs pick the quadrant. A zero a gives the fixed axis values 64 or 192, and the other
     * quadrants mirror computeCurve from 128 or 256. For example, (1, 1) gives 33. The shift b <<
     * 8 fits an int only while the magnitude of b stays below 2^23.
     */
    static int computeRatio(int a, int b) {
    	if (a > 0) {
    		if (b > 0) {
    			return computeCurve(0, 64, (b << 8) / a);
    		} else if (b == 0) {
    			return 0;
    		} else {
    			return 256 - computeCurve(0, 64, -(b << 8) / a);
    		}
    	} else if (a == 0) {
    		if (b > 0) {
    			return 64;
    		} else if (b == 0) {
    			return 0;
    		} else {
    			return 192;
    		}
    	} else {
    		if (b > 0) {
    			return 128 - computeCurve(0, 64, -(b << 8) / a);
    		} else if (b == 0) {
    			return 128;
    		} else {
    			return computeCurve(128, 192, (b << 8) / a);
    		}
    	}
    }
    
    static String getLocalizedString(int formatId, int value) {
        return formatString(formatId, new String[]{Engine.getText(value)});
    }

    // Replaces each '#' in the text with the next argument.
    static String formatString(int formatId, String[] args) {
        String text = Engine.getText(formatId);
        int index = 0;
        
        // Each pass searches again from the start, so a '#' inside an inserted argument is also
        // replaced. The loop stops once arguments run out and leaves any later '#' as is, so "# of
        // #" with {"3", "10"} gives "3 of 10". An empty args array with any '#' throws
        // ArrayIndexOutOfBoundsException.
        int hashPos = text.indexOf("#");
        while (hashPos != -1) {
            text = new StringBuffer(text.substring(0, hashPos))
                    .append(args[index])
                    .append((hashPos + 1) < text.length() ? text.substring(hashPos + 1) : "")
                    .toString();
            hashPos = text.indexOf("#");
            index++;
            if (index >= args.length) {
                break;
            }
        }
        return text;
    }

    static void sendCommandCode(int commandCode) {
        PlaybackController.sendCommandCode(commandCode);
    }

    static void sendCommandWithArg(String command, int arg) {
        PlaybackController.sendCommandWithArg(command, arg);
    }

    static void applyLevel(int level) {
        PlaybackController.applyLevel(level);
    }

    static void writeSample(int sessionId, int mode, int channels) {
        writeSampleChecked(sessionId, mode, channels);
    }

    static void writeSampleChecked(int sessionId, int mode, int channels) {
        if (!Config.soundEffectsEnabled && mode == 1) return;
        if (!Config.musicEnabled && mode == 0) return;
        if (Config.deviceProfile != 48 && !Config.soundEffectsEnabled && mode == 1) return;

        if (sessionId < 0) return;

        // A request whose mode is not 1, for the session that is current and unfinished, is
        // dropped so that session is not restarted. Mode 1 requests always pass this check. Any
        // exception from the query is swallowed, and the request continues.
        try {
            if (mode != 1 && PlaybackController.getCurrentId() == sessionId && !PlaybackController.finished) {
                return;
            }
        } catch (Exception ex) {
        }

        // The first three mode-0 requests with no positive channel count are skipped and counted
        // in the shared Config.skippedRequests. From the fourth on they play, with negative
        // channels clamped to 0.
        if (mode == 0 && channels <= 0 && Config.skippedRequests < 3) {
            Config.skippedRequests++;
            return;
        }

        if (channels < 0) {
            channels = 0;
        }
        PlaybackController.play(sessionId, mode, channels);
    }

    static void setMode(int mode) {
        PlaybackController.setMode(mode);
    }

    static boolean isPlaying(int sessionId) {
        return PlaybackController.getCurrentId() == sessionId && PlaybackController.isPlaying();
    }

    static void resetPlayer() {
        PlaybackController.reset();
    }

    /**
     * Ignores sessionId and returns the current session id.
     */
    static int getPlayerState(int sessionId) {
        return PlaybackController.getCurrentId();
    }

    public static boolean isSupported(String mime) {
        return false;
    }

    public static String getDefaultMimeType() {
        return null;
    }

    static {
        final String[] AUDIO_TYPES = {
            "unknown", "audio/x-wav", "audio/midi", "audio/mpeg", 
            "ott", "audio/amr", "application/x-smaf", "audio/basic",
            "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+",
            "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi",
            "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"
        };
        bufferSize = 2048;
    }
}
