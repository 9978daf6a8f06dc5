package ralrirel.microweb;

/** a history item, used to show a previous page when going "back". */
public class HistoryItem extends TextBlock
{
  /** url of the page */
  public String url;
  public String query;
  public String method;
  /** the part of the page */
  public int partIndex;
  
  /** creates a new history item */
  public HistoryItem (PageLoader loader, int partIndex)
  {
    // The first argument is partIndex + 1, the second partIndex itself: part 0 gives "1" and "0".
    super(String.valueOf(partIndex + 1), String.valueOf(partIndex));
    this.partIndex = partIndex;
    this.url = loader.url;
    this.query = loader.query;
    this.method = loader.method;
  }
  
  /** displays the page that is referenced by the history item */
  public void open ()
  {
    // Re-requests the page with the same URL, method, query and part.
    MicroWeb.current.open(new PageLoader(this.url, this.method, this.query,
      this.partIndex));
  }
}
