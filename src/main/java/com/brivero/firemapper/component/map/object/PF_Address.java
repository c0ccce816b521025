package com.brivero.firemapper.component.map.object;

import java.net.InetAddress;
import java.util.Date;

/**
 * Holds an IP address and the time it was recorded, in epoch milliseconds; instances come from
 * Builder, which rejects a missing address.
 */
public class PF_Address {
	
	private InetAddress address;
	private long time;
	
	public PF_Address() {
	}
	
	/** Returns the IP Address */
	public InetAddress getAddress() {
		return address;
	}
	
	/** Returns the time that this IP Address was recorded */
	public Date getUpdated() {
		return new Date(time);
	}
	
	/** Returns the time (in long millis) that this IP Address was recorded */
	public long getTime() {
		return time;
	}
	
	@Override
	public String toString() {
		// Never null for built instances, since build() returns null rather than an object without
		// an address.
		return address.getHostAddress();
	}

	
	public static class Builder {
		private PF_Address result = new PF_Address();
		
		public Builder address(InetAddress value) {
			result.address = value;
			return this;
		}
		
		public Builder updated(Date value) {
			// A null date leaves any previously set time in place.
			if (value!=null) result.time = value.getTime();
			return this;
		}
		
		public Builder now() {
		    result.time = System.currentTimeMillis();
		    return this;
		}
		
		public Builder time(long value) {
			result.time = value;
			return this;
		}

		/** Returns null when no address was set; a missing time defaults to now */
		public PF_Address build() {
		    if (result.address == null) return null;
			// Zero or negative times count as unset, so time(0) or time(-5) both become the
			// current time.
			if (result.time <= 0) result.time = System.currentTimeMillis();
			return result;
		}
	}
	
}
