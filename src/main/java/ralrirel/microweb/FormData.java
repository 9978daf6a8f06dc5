/*
 * A form's target URL, submit method and items, in document order. Submitting encodes them into a
 * query string and opens the resulting PageLoader on the current view.
 */
package ralrirel.microweb;

import java.util.Vector;

public class FormData {
	
	public String url;
	public Vector items = new Vector();
	public String method;
	
	public FormData(String url, String method) {
		this.url = url;
		this.method = method;
	}
	
	/**
	 * Submit buttons other than the one pressed are skipped; all other items, checked or not, add
	 * name=value& with the value trimmed, e.g. q=1&x=2& when encoding leaves them unchanged.
	 */
	public void submit(LinkItem submitter) {
		if (url == null) return;
		StringBuffer submit = new StringBuffer();
		for (int i=0; i<items.size(); i++) {
			FormItem item = (FormItem)items.elementAt(i);
			if (item instanceof LinkItem && item != submitter)
				continue;
			submit.append(MicroWeb.urlEncodeWith(
				item.getName(), MicroWeb.encoding)+"="+ 
				MicroWeb.urlEncodeWith(item.getValue().trim(), MicroWeb.encoding)+"&");
		}
		MicroWeb.current.open(new PageLoader(url, method, submit.toString(), 0)); 
	}	
}
