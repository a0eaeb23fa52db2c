/*
 * Collects queued items and one pending value and writes them into an envelope passed to a(bn),
 * along with descriptors built from the Context. Items arrive through a(q) and a(am). a(bn) drains
 * them under the object lock and then attaches the descriptors outside it. The appInfo, deviceInfo
 * and networkInfo objects are built on first request and reused for later envelopes. f, g, h and i
 * are evaluated again on every call.
 */
package u.aly;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;

public class s {
	
	private List<q> queue;
	
	/**
	 * Holds at most one value; a later a(am) replaces it.
	 */
	private am pending;
	
	private ao appInfo;
	
	private ar deviceInfo;
	
	private bf networkInfo;
	
	private Context context;
	
	public s(Context context) {
	    queue = new ArrayList<q>();
	    this.context = context;
	}
	
	public Context a() {
	    return context;
	}
	
	protected boolean a(int msgtype) {
		return true;
	}
	
	/**
	 * Counts the queued items plus one for a pending value, so three queued items and a pending
	 * value give 4.
	 */
	public synchronized int b() {
		int size = queue.size();
	    if (pending != null) {
	        size++;
	    }
	    return size;
	}
	
	public synchronized void a(q item) {
	    queue.add(item);
	}
	
	public void a(bn envelope) {
		// If z.g returns null, nothing is written, and the queue and pending value are kept for a
		// later call.
		String imei = z.g(context);
	    if (imei == null) {
	        return;
	    }
	    
		synchronized (this) {
			// The pending value goes into the envelope only when no items are queued, but it is
			// cleared in both cases.
			if (pending != null) {
		        if (queue.isEmpty()) {
		            envelope.a(pending);
		        }
		        pending = null;
		    }
		    
		    for (q item : queue) {
		        item.a(envelope, imei);
		    }
		    
		    queue.clear();
		}
		
	    // f, g and i may return null here, while h falls back to a newly constructed ap when it
	    // fails.
	    envelope.a(c());
	    envelope.a(d());
	    envelope.a(e());
	    envelope.a(h());
	    envelope.a(f());
	    envelope.a(g());
	    envelope.a(i());
	}
	
	public synchronized void a(am pendingItem) {
	    this.pending = pendingItem;
	}
	
	public synchronized ao c() {
	    if (appInfo == null) {
	        appInfo = new ao();
	        // The field is assigned before it is filled, so a fill that throws partway leaves a
	        // partly filled object cached, and it is not rebuilt.
	        fillAppInfo(context);
	    }
	    return appInfo;
	}
	
	public synchronized ar d() {
        if (deviceInfo == null) {
            deviceInfo = new ar();
            fillDeviceInfo(context);
        }
        return deviceInfo;
    }
	
	public synchronized bf e() {
	    if (networkInfo == null) {
	        networkInfo = new bf();
	        fillNetworkInfo(context);
	    }
	    return networkInfo;
	}
	
	public ba f() {
	    ba info = null;
	    try {
	        info = f.a(context).a();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return info;
	}
	
	public az g() {
	    az info = null;
	    try {
	        info = d.a(context).b();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return info;
	}
	
	public ap h() {
	    ap idInfo = null;
	    try {
	        idInfo = aa.a(context);
	    } catch (Exception e) {
	        e.printStackTrace();
	        idInfo = new ap();
	    }
	    return idInfo;
	}
	
	public an i() {
	    String[] channelInfo = com.umeng.analytics.e.a(context);
	    // Returns null unless the array exists and its first two entries are both non-empty.
	    if (channelInfo == null || TextUtils.isEmpty(channelInfo[0]) || TextUtils.isEmpty(channelInfo[1])) {
	        return null;
	    }
	    
	    return new an(channelInfo[0], channelInfo[1]);
	}
	
    private void fillAppInfo(Context context) {
        try {
            appInfo.a(AnalyticsConfig.getAppkey(context));
            
            appInfo.e(AnalyticsConfig.getChannel(context));

            if (AnalyticsConfig.mWrapperType != null && AnalyticsConfig.mWrapperVersion != null) {
                appInfo.f(AnalyticsConfig.mWrapperType);
                appInfo.g(AnalyticsConfig.mWrapperVersion);
            }

            appInfo.c(bq.u(context));
            appInfo.a(bk.ANDROID);
            appInfo.d("5.5.1");
            appInfo.b(bq.d(context));
            // A non-numeric value from bq.c throws NumberFormatException, which the catch below
            // handles, so this setter and the two after it are skipped.
            appInfo.a(Integer.parseInt(bq.c(context)));
            appInfo.c(AnalyticsConfig.mVerticalType);
            appInfo.d(AnalyticsConfig.getSDKVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void fillDeviceInfo(Context context) {
		try {
			deviceInfo.f(bq.a());
			deviceInfo.a(bq.f(context));
			deviceInfo.b(bq.g(context));
			deviceInfo.c(bq.p(context));
			deviceInfo.e(Build.MODEL);
			deviceInfo.g("Android");
			deviceInfo.h(Build.VERSION.RELEASE);
			int[] resolution = bq.r(context);
			if(resolution != null) {
				// The two resolution entries are passed in reverse order, the second one first.
				deviceInfo.a(new bi(resolution[1], resolution[0]));
			}
			
			deviceInfo.i(Build.BOARD);
			deviceInfo.j(Build.BRAND);
			deviceInfo.a(Build.TIME);
			
			deviceInfo.k(Build.MANUFACTURER);
			deviceInfo.l(Build.ID);
			deviceInfo.m(Build.DEVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fillNetworkInfo(Context context) {
		// An exception from any call stops filling at that point and leaves the later fields
		// unset.
		try {
			String[] info = bq.j(context);
			// Only the exact strings Wi-Fi and 2G/3G select a known access type; any other value
			// is recorded as unknown.
			if ("Wi-Fi".equals(info[0])) {
				networkInfo.a(al.ACCESS_TYPE_WIFI);
			} else if ("2G/3G".equals(info[0])) {
				networkInfo.a(al.ACCESS_TYPE_2G_3G);
			} else {
				networkInfo.a(al.ACCESS_TYPE_UNKNOWN);
			}

			if (!"".equals(info[1])) {
				networkInfo.e(info[1]);
			}

			networkInfo.c(bq.s(context));

			String[] operatorInfo = bq.n(context);
			networkInfo.b(operatorInfo[0]);
			networkInfo.a(operatorInfo[1]);
			networkInfo.a(bq.m(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
