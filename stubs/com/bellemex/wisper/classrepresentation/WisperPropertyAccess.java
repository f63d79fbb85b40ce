/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.classrepresentation;

public enum WisperPropertyAccess {
    READ_ONLY, READ_WRITE
}
