/*
 * Detects and extracts signatures written in 【】 brackets at the start or end of a message.
 * containsSign, signSite and containsMultiSign test bracket positions and counts with plain string
 * checks. getSignList uses signPattern to take the first bracketed group of a text starting with
 * 【, or the last group of a text ending with 】. hasSign then picks one name from that list.
 */
package cn.com.talrolor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ReplaceSignUtil {

   //检测字符串中是否包含签名
   private static String pattern_str = "(【[^【|^】]+】)(.*)";
   private static Pattern pattern = Pattern.compile(pattern_str);
   
   private static String pattern_str_end = "(.*)(【[^【|^】]+】$)";
   public static Pattern signPattern = Pattern.compile("【([^】]*)】");
   private static Pattern pattern_end = Pattern.compile(pattern_str_end);

   public static boolean containsSign(String content){
      // Returns true only when neither bracket check matches; "【a】hi" gives false and "hi" gives
      // true.
      boolean noSign=false;
      if(content.endsWith("】") && content.contains("【")){
         noSign=false;
      }else if(content.startsWith("【") && content.contains("】")){
         noSign=false;
      }else{
         noSign=true;
      }
      
      return noSign;
   }
   
   public static int signSite(String content){
      // Starts at 1, so text with no signature also reports 1; the result is 2 only when the end
      // form matches and the start form does not.
      int site=1;
      if(content.startsWith("【")&&content.contains("】")){//首部签名 
         site=1;
      }else if(content.endsWith("】")&&content.contains("【")){//尾部签名
         site=2;
      }
      return site;
   }
   
   public static boolean containsMultiSign(String content){
      int len=content.length();//判断字符串总的字符长度
      String newContent=content.replace("【", "");
      int newlen=newContent.length();
      // Counts 【 by how much the length drops once they are removed: "【a】x【b】" loses 2 characters,
      // so it has multiple signatures.
      if(len>newlen+1){
         return true;
      }
      return false;
   }   
   
   public static List<String> getSignList(String content){
      List<String> sign = new ArrayList<String>(16);
      Matcher matcher = signPattern.matcher(content);
      
      if(content.startsWith("【")){
         if(matcher.find()) {
            sign.add(matcher.group());
         }
      }else if(content.endsWith("】")){
         String lastSign="";
         // Only the last match is kept, so "x【a】y【b】" yields "【b】".
         while(matcher.find()) {
            lastSign=matcher.group();
         }
         if(StringUtils.isNotBlank(lastSign)){
            sign.add(lastSign);
         }
      }
     
      return sign;
   }
   
   public static String hasSign(String content){
      String signName="";
      List<String> signList=getSignList(content);
      if(signList != null && signList.size() > 1){
         signName=StringUtils.isNotBlank(signList.get(0)) ? signList.get(0): "";
         for(String sign : signList){
            if(sign.length() == 2){
               continue;
            }else if(StringUtils.isNotBlank(sign) && (sign.length() < signName.length() || signName.length() == 2)){
               signName=sign;
            }else{
               continue;
            }
         }
         return signName;
      }else if(signList != null && signList.size() > 0){
         signName=signList.get(0);
      }
      return signName;
   }

}
