/*
 * Computes the aggregates xml, xpath, count, sum, avg, max and min over a list of dom4j nodes,
 * returning text. parseFunctionName pulls a recognised name out of a call such as "sum(...)", and
 * evaluate applies that name to the nodes; an unknown name gives "". Whole-number results lose
 * their ".0" through stripTrailingZero.
 */
package com.hg.doc;

import com.hg.util.NumberUtil;
import com.hg.util.RowSetUtil;

import java.util.List;

import org.dom4j.Node;

public class AggregateFunctions {
   public static String parseFunctionName(String expression) {
      String name = null;
      // Requires a "(" after at least one character and a ")" at the end: "sum(price)" gives
      // "sum", while "(price)" and "sum(price" give null.
      if (expression.indexOf("(") > 0 && expression.endsWith(")")) {
         name = expression.substring(0, expression.indexOf("("));
         // Wrapping the name in commas lets only whole names match; "um" occurs inside the list as
         // plain text, but ",um," does not.
         if (",xml,xpath,count,sum,avg,max,min,".indexOf("," + name + ",") < 0) {
            name = null;
         }
      }

      return name;
   }

   public static String evaluate(String function, List nodes) {
      int i;
      if (function.equals("xml")) {
         StringBuffer buffer = new StringBuffer();

         for(i = 0; i < nodes.size(); ++i) {
            buffer.append(((Node)nodes.get(i)).asXML());
         }

         return buffer.toString();
      } else if (function.equals("xpath")) {
         // One-column table with the header "$XPATH" in its first row, then one row per node
         // holding its unique path; an empty list gives just the header.
         String[][] paths = new String[nodes.size() + 1][1];
         paths[0][0] = "$XPATH";

         for(i = 0; i < nodes.size(); ++i) {
            paths[i + 1][0] = ((Node)nodes.get(i)).getUniquePath();
         }

         return RowSetUtil.toText(paths);
      } else if (function.equals("count")) {
         return String.valueOf(nodes.size());
      } else if (function.equals("sum")) {
         double sum = 0.0D;

         for(i = 0; i < nodes.size(); ++i) {
            sum += NumberUtil.parseDouble(((Node)nodes.get(i)).getText());
         }

         // For texts "2" and "3" the sum is 5.0 and the result is "5"; for "2" and "3.5" it stays
         // "5.5".
         return stripTrailingZero(String.valueOf(sum));
      } else if (function.equals("avg")) {
         if (nodes.size() > 0) {
            double sum = 0.0D;

            for(i = 0; i < nodes.size(); ++i) {
               sum += NumberUtil.parseDouble(((Node)nodes.get(i)).getText());
            }

            return stripTrailingZero(String.valueOf(sum / (double)nodes.size()));
         } else {
            return "";
         }
      } else if (function.equals("max")) {
         return minOrMax(nodes, true);
      } else if (function.equals("min")) {
         return minOrMax(nodes, false);
      } else {
         return "";
      }
   }

   // Compares numerically, falling back to text comparison when a value is not a number
   private static String minOrMax(List nodes, boolean max) {
      String best;
      if (nodes.size() > 0) {
         try {
            double bestValue = 0.0D;

            for(int i = 0; i < nodes.size(); ++i) {
               // A single non-numeric text throws here and the search restarts over all nodes as
               // text, where "9" ranks above "10".
               double value = Double.parseDouble(((Node)nodes.get(i)).getText());
               if (i == 0) {
                  bestValue = value;
               } else if (max && bestValue < value || !max && bestValue > value) {
                  bestValue = value;
               }
            }

            return stripTrailingZero(String.valueOf(bestValue));
         } catch (Exception e) {
            best = "";

            for(int i = 0; i < nodes.size(); ++i) {
               String text = ((Node)nodes.get(i)).getText();
               if (i == 0) {
                  best = text;
               } else if (max && best.compareTo(text) < 0 || !max && best.compareTo(text) > 0) {
                  best = text;
               }
            }

            return String.valueOf(best);
         }
      } else {
         return "";
      }
   }

   private static String stripTrailingZero(String value) {
      return value.endsWith(".0") ? value.substring(0, value.length() - 2) : value;
   }
}
