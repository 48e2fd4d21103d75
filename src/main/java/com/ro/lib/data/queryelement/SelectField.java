/*
 * Holds one entry of a query's select list: a name, an optional function applied to it, a join
 * filter, a map of string pairs and a link redirect. Getters and setters read and write these
 * values. toString renders the entry as the bare name or wrapped in the function's name. equals
 * and hashCode compare all five values, so entries with the same settings match in sets and map
 * keys.
 */
package com.ro.lib.data.queryelement;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import javax.persistence.Enumerated;

public class SelectField {
   /**
    * When null, the entry is a plain name; isFunctionField and toString both branch on this.
    */
   @Enumerated
   protected Function function;
   protected String name;
   protected Filter joinCondition;
   protected Map<String, String> ddlValues;
   protected LinkRedirect linkRedirect;

   @Override
   public String toString() {
      // With a function whose name() is X and name "id", the result is "X( id)"; with no function
      // it is "id", or null if name is unset.
      String output = name;
      if (function != null)
         return function.name() + "( " + output + ")";
      return output;
   }

   @JsonIgnore
   public boolean isFunctionField() {
      return (function != null);
   }

   public Function getFunction() {
      return function;
   }

   public String getName() {
      return name;
   }

   public Filter getJoinCondition() {
      return joinCondition;
   }

   public Map<String, String> getDdlValues() {
      return ddlValues;
   }

   public LinkRedirect getLinkRedirect() {
      return linkRedirect;
   }

   public void setFunction(Function function) {
      this.function = function;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setJoinCondition(Filter joinCondition) {
      this.joinCondition = joinCondition;
   }

   /**
    * Stores the caller's map itself rather than a copy, so later changes to that map show here and
    * in equals and hashCode.
    */
   public void setDdlValues(Map<String, String> ddlValues) {
      this.ddlValues = ddlValues;
   }

   public void setLinkRedirect(LinkRedirect linkRedirect) {
      this.linkRedirect = linkRedirect;
   }

   @Override
   public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof SelectField)) return false;
      final SelectField other = (SelectField) o;
      // Asking the other object lets a subclass that overrides canEqual refuse a plain
      // SelectField, which keeps equals symmetric.
      if (!other.canEqual(this)) return false;
      final Object this$function = this.getFunction();
      final Object other$function = other.getFunction();
      // A pair counts as equal when both values are null or equals holds; the first difference
      // returns false.
      if (this$function == null ? other$function != null : !this$function.equals(other$function)) return false;
      final Object this$name = this.getName();
      final Object other$name = other.getName();
      if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
      final Object this$joinCondition = this.getJoinCondition();
      final Object other$joinCondition = other.getJoinCondition();
      if (this$joinCondition == null ? other$joinCondition != null : !this$joinCondition.equals(other$joinCondition)) return false;
      final Object this$ddlValues = this.getDdlValues();
      final Object other$ddlValues = other.getDdlValues();
      if (this$ddlValues == null ? other$ddlValues != null : !this$ddlValues.equals(other$ddlValues)) return false;
      final Object this$linkRedirect = this.getLinkRedirect();
      final Object other$linkRedirect = other.getLinkRedirect();
      if (this$linkRedirect == null ? other$linkRedirect != null : !this$linkRedirect.equals(other$linkRedirect)) return false;
      return true;
   }

   protected boolean canEqual(final Object other) {
      return other instanceof SelectField;
   }

   @Override
   public int hashCode() {
      // Each value folds in as result * 59 plus its hash, with 43 used for null; with all five
      // null, 1 becomes 102, then 6061.
      final int PRIME = 59;
      int result = 1;
      final Object $function = this.getFunction();
      result = result * PRIME + ($function == null ? 43 : $function.hashCode());
      final Object $name = this.getName();
      result = result * PRIME + ($name == null ? 43 : $name.hashCode());
      final Object $joinCondition = this.getJoinCondition();
      result = result * PRIME + ($joinCondition == null ? 43 : $joinCondition.hashCode());
      final Object $ddlValues = this.getDdlValues();
      result = result * PRIME + ($ddlValues == null ? 43 : $ddlValues.hashCode());
      final Object $linkRedirect = this.getLinkRedirect();
      result = result * PRIME + ($linkRedirect == null ? 43 : $linkRedirect.hashCode());
      return result;
   }
}
