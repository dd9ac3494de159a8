package garmeto.arch.core;

import javax.swing.JComponent;

/**
 * This interface defines a search that runs in its own
 * thread and displays its results.
 */
public interface DisplayableSearch extends Runnable {

  /**
   * This method clears the results.
   */
  public void clear();

  /**
   * This method returns the component shown when there is no result.
   * @return the component.
   */
  public JComponent getEmptyResult();

  /**
   * This method returns the user ID selected in the results.
   * @return the selected user ID.
   */
  public String getSelectedUID();

  /**
   * This method sets the search criteria.
   * @param userID the user ID.
   * @param country the country.
   * @param cityState the city or state.
   * @param language the language.
   * @param gender the gender.
   * @param maritalStatus the marital status.
   * @param age the age.
   * @param online the online state.
   */
  public void setParameter(String userID, String country, String cityState, String language, String gender, String maritalStatus, String age, String online);

  /**
   * This method stops the search.
   */
  public void stop();

  /**
   * This method runs the search.
   */
  public void run();
}
