/*
 * Carries a branch code and a branch name as plain strings.
 */
package com.jalsafen.utils.bean;

public class BranchInfo {
	public String branchCode;
	public String branchName;
}
