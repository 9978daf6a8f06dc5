package ralrirel.microweb;

import javax.microedition.lcdui.TextField;

/** the login button of the login page: loads the page again with the credentials. */
public class LoginItem
extends LinkItem
{
  public PageLoader page;
  public String authRoot;
  
  /** creates a new login button under the login form */
  public LoginItem (PageLoader page, FormData form, String authRoot)
  {
    super("", "Login", form);
    this.page = page;
    this.authRoot = authRoot;
  }
  
  /** takes user and password from the form and loads the page again */
  public void open ()
  {
    String user = "", pass = "";
    for (int i = 0; i < owner.items.size(); ++ i)
      if (owner.items.elementAt(i) instanceof InputField)
      {
        InputField field = (InputField) owner.items.elementAt(i);
        if (field.mode == TextField.PASSWORD)
          pass = field.value;
        else
          user = field.value;
      }
    PageLoader.credentials = user + ":" + pass;
    PageLoader.authPrefix = authRoot;
    MicroWeb.current.showLoader(page);
    page.reload();
  }
}
