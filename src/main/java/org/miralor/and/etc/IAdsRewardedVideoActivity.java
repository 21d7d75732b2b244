/*
 * Empty marker interface with no members.
 */
package org.miralor.and.etc;

public interface IAdsRewardedVideoActivity {
}
