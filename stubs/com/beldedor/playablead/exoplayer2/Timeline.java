/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2;

public class Timeline {
}
