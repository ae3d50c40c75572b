/*
 * Holds the login code, which APIUtility writes into each api_call_log row.
 */
package ibase.utility;

/**
 * The logged-in user.
 */
public class UserInfoBean {

	private String loginCode;

	public String getLoginCode() {
		return loginCode;
	}

	public void setLoginCode(String loginCode) {
		this.loginCode = loginCode;
	}
}
