/*
 * Holds the formatting settings of a field (maximum and minimum length, a mask, a selected index,
 * a default date and a category) behind plain getters and setters. Unset values read as zero
 * lengths, a null mask and category, and index -1.
 */
package app.prescription2;

import java.util.Date;

public class FieldFormat {

 private int maxLength = 0;
 private int minLength = 0;
 private String mask = null;
 private int selectedIndex = -1;
 private Date defaultDate = null;
 private Integer category = null;

 public int getSelectedIndex() {
  return selectedIndex;
 }

 public Date getDefaultDate() {
  // A null default date is replaced by the current time on the first read and kept, so later reads
  // return the same Date until setDefaultDate changes it; setting null starts this again.
  if (defaultDate == null)
    defaultDate = new Date();
  return defaultDate;
 }

 public Integer getCategory() {
  return category;
 }

 public String getMask() {
  return mask;
 }

 public int getMinLength() {
  return minLength;
 }

 public int getMaxLength() {
  return maxLength;
 }

 public void setSelectedIndex(int selectedIndex) {
  this.selectedIndex = selectedIndex;
 }

 public void setDefaultDate(Date defaultDate) {
  this.defaultDate = defaultDate;
 }

 public void setCategory(Integer category) {
  this.category = category;
 }

 public void setMask(String mask) {
  this.mask = mask;
 }

 public void setMinLength(int minLength) {
  this.minLength = minLength;
 }

 public void setMaxLength(int maxLength) {
  this.maxLength = maxLength;
 }
}
