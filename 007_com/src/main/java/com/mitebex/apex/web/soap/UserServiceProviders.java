/*
 * Wraps an array of UserServiceProvider for a SOAP reply; the constructor and setter keep the
 * given array reference itself, so later changes to that array show through.
 */
package com.mitebex.apex.web.soap;

public class UserServiceProviders {
		private UserServiceProvider [] userServiceProvider;
		
		public UserServiceProviders(UserServiceProvider [] userServiceProvider){
			this.userServiceProvider = userServiceProvider;
		}

		public UserServiceProvider[] getUserServiceProvider() {
			return userServiceProvider;
		}

		public void setUserServiceProvider(UserServiceProvider[] userServiceProvider) {
			this.userServiceProvider = userServiceProvider;
		}
}
