package ralrirel.microweb;

/** a history item, used to show a previous page when going "back". */
public class HistoryItem extends TextBlock
{
  /** url of the page */
  public String url;
  public String referrer;
  public String label;
  /** index in the browser's history */
  public int index;
  
  /** creates a new history item */
  public HistoryItem (PageLoader loader, int idx)
  {
    super(String.valueOf(idx + 1), String.valueOf(idx));
    this.index = idx;
    this.url = loader.url;
    this.referrer = loader.query;
    this.label = loader.method;
  }
  
  /** displays the page that is referenced by the history item */
  public void open ()
  {
    MicroWeb.current.open(new PageLoader(this.url, this.label, this.referrer,
      this.index));
  }
}
