/*
 * Empty fragment type whose behavior comes entirely from CustomFragment.
 */
package org.miralor.and.menu;

import org.miralor.and.etc.CustomFragment;

public class IssuesList
	extends CustomFragment {
	
}
