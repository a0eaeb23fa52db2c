package u.aly;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects queued items and one pending item, and writes them into an envelope together with
 * header objects that are built once and then reused.
 */
public class s {
	
	private List<q> a;
	
	private am b;
	
	private ao c;
	
	private ar d_2;
	
	private bf e_3;
	
	private Context f_2;
	
	public s(Context context) {
	    a = new ArrayList<q>();
	    b = null;
	    c = null;
	    d_2 = null;
	    e_3 = null;
	    this.f_2 = null;
	    this.f_2 = context;
	}
	
	public Context a() {
	    return f_2;
	}
	
	protected boolean a(int msgtype) {
		return true;
	}
	
	/**
	 * The pending item counts as one extra entry on top of the queued ones.
	 */
	public synchronized int b() {
		int size = a.size();
	    if (b != null) {
	        size++;
	    }
	    return size;
	}
	
	public synchronized void a(q item) {
	    a.add(item);
	}
	
	public void a(bn envelope) {
		String imei = z.g(f_2);
	    // When z.g returns null, nothing is written and both the queue and the pending item stay
	    // as they are.
	    if (imei == null) {
	        return;
	    }
	    
		synchronized (this) {
			// The pending item is written only when the queue is empty, but it is dropped in
			// either case.
			if (b != null) {
		        if (a.isEmpty()) {
		            envelope.a(b);
		        }
		        b = null;
		    }
		    
		    for (q item : a) {
		        item.a(envelope, imei);
		    }
		    
		    a.clear();
		}
		
	    // c(), d() and e() build their objects on the first call; later envelopes get the same
	    // instances.
	    envelope.a(c());
	    envelope.a(d());
	    envelope.a(e());
	    envelope.a(h());
	    envelope.a(f());
	    envelope.a(g());
	    envelope.a(i());
	}
	
	public synchronized void a(am pendingItem) {
	    this.b = pendingItem;
	}
	
	/**
	 * If filling throws, the exception is printed and the partly filled object is still kept and
	 * reused.
	 */
	public synchronized ao c() {
	    if (c == null) {
	        c = new ao();
	        a(f_2);
	    }
	    return c;
	}
	
	public synchronized ar d() {
        if (d_2 == null) {
            d_2 = new ar();
            b(f_2);
        }
        return d_2;
    }
	
	public synchronized bf e() {
	    if (e_3 == null) {
	        e_3 = new bf();
	        c(f_2);
	    }
	    return e_3;
	}
	
	/**
	 * Returns null on any exception, whereas h() falls back to an empty ap.
	 */
	public ba f() {
	    ba info = null;
	    try {
	        info = f.a(f_2).a();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return info;
	}
	
	public az g() {
	    az info = null;
	    try {
	        info = d.a(f_2).b();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return info;
	}
	
	public ap h() {
	    ap idInfo = null;
	    try {
	        idInfo = aa.a(f_2);
	    } catch (Exception e) {
	        e.printStackTrace();
	        idInfo = new ap();
	    }
	    return idInfo;
	}
	
	public an i() {
	    String[] channelInfo = com.umeng.analytics.e.a(f_2);
	    // Both channel parts must be non-empty, otherwise no channel entry is added.
	    if (channelInfo == null || TextUtils.isEmpty(channelInfo[0]) || TextUtils.isEmpty(channelInfo[1])) {
	        return null;
	    }
	    
	    return new an(channelInfo[0], channelInfo[1]);
	}
	
    private void a(Context context) {
        try {
            c.a(AnalyticsConfig.getAppkey(context));
            
            c.e(AnalyticsConfig.getChannel(context));

            if (AnalyticsConfig.mWrapperType != null && AnalyticsConfig.mWrapperVersion != null) {
                c.f(AnalyticsConfig.mWrapperType);
                c.g(AnalyticsConfig.mWrapperVersion);
            }

            c.c(bq.u(context));
            c.a(bk.ANDROID);
            c.d("5.5.1");
            c.b(bq.d(context));
            // parseInt throws on a non-numeric value, and every field after this line is then left
            // unset.
            c.a(Integer.parseInt(bq.c(context)));
            c.c(AnalyticsConfig.mVerticalType);
            c.d(AnalyticsConfig.getSDKVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void b(Context context) {
		try {
			d_2.f(bq.a());
			d_2.a(bq.f(context));
			d_2.b(bq.g(context));
			d_2.c(bq.p(context));
			d_2.e(Build.MODEL);
			d_2.g("Android");
			d_2.h(Build.VERSION.RELEASE);
			int[] resolution = bq.r(context);
			if(resolution != null) {
				// The two resolution values are passed in swapped order: index 1 first, then index
				// 0.
				d_2.a(new bi(resolution[1], resolution[0]));
			}
			
			if (AnalyticsConfig.GPU_RENDERER !=null && AnalyticsConfig.GPU_VENDER !=null) {
			}
			
			d_2.i(Build.BOARD);
			d_2.j(Build.BRAND);
			d_2.a(Build.TIME);
			
			d_2.k(Build.MANUFACTURER);
			d_2.l(Build.ID);
			d_2.m(Build.DEVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void c(Context context) {
		try {
			String[] info = bq.j(context);
			if ("Wi-Fi".equals(info[0])) {
				e_3.a(al.ACCESS_TYPE_WIFI);
			} else if ("2G/3G".equals(info[0])) {
				e_3.a(al.ACCESS_TYPE_2G_3G);
			} else {
				e_3.a(al.ACCESS_TYPE_UNKNOWN);
			}

			if (!"".equals(info[1])) {
				e_3.e(info[1]);
			}

			e_3.c(bq.s(context));

			String[] operatorInfo = bq.n(context);
			e_3.b(operatorInfo[0]);
			e_3.a(operatorInfo[1]);
			e_3.a(bq.m(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
