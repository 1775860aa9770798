/*
 * Decides whether an SMS text fits one of a sender's audit templates. A template is text split by
 * %%,%% into literal pieces and {n} placeholders, each placeholder standing for up to n
 * characters. The check first bounds the content by the template's longest possible length and
 * requires every literal to appear. It then walks the content left to right, cutting each
 * placeholder at the next literal, and checks each cut against its size. When a literal occurs
 * more than once, the cut is unreliable, so sp IDs listed under regex_match_spids switch to
 * whole-content regex matching, while other sps accept the template at that point.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.sms.bo.AuditTemplate;
import cn.com.talrolor.sms.handler.AuditTemplateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证短信内容是否为模板信息
 *
 */
public class SmsNoAuditNew {

	private static final Logger logger = LoggerFactory.getLogger(SmsNoAuditNew.class);

	/**
	 * Returns the first template of this sp whose check passes, or null when the sp has none or
	 * none fit; templates are tried in list order, so an earlier one wins when several fit.
	 */
	public static AuditTemplate matchTemplate(Long spId,String smsContent){
		// The shared map is keyed by sp ID; each entry is a map whose auditTemplate key holds the
		// template object and whose pattern key holds the compiled regex read by the list
		// overload.
		Map<Long, List<Map<String, Object>>> audit_template_map = AuditTemplateHandler.getTemplate_map();
		List<Map<String, Object>> list = audit_template_map.get(spId);
		if(list == null || list.size() <= 0){
			logger.debug("isMatch:false");
			return null;
		}else{
			for(int i = 0;i<list.size();i++){
				// Any exception while checking one template, such as a missing auditTemplate entry
				// or a non-numeric {n}, is logged below and the loop goes on to the next template.
				try {
					AuditTemplate auditTemplate = (AuditTemplate)list.get(i).get("auditTemplate");
					//模板
					String template = auditTemplate.getTemplate();
					//模板拆分
					String[] pieces = template.split("%%,%%");
					// 是否包含
					boolean containsAll = true;
					// 是否长度正确
					boolean isLenRight = true;
					//长度
					int len = 0;
					// 题词大于1
					int repeat = 1;
					//保存替代变量后的内容
					String[] pieceContent = new String[pieces.length];
					// restContent is consumed from the front as pieces are matched in the second
					// pass.
					String restContent = smsContent;
					// Holds the pieces with empty literals dropped and adjacent placeholders
					// combined; the second pass walks this list instead of the raw split.
					List<String> mergedPieces = new ArrayList<String>();
					for (int j = 0; j < pieces.length; j++) {
						String s = pieces[j];
						if (s.startsWith("{") && s.endsWith("}")) {
							// The size is the text between the braces, so {12} gives 12; a
							// non-number throws and ends the check of this template.
							int p_size = Integer.valueOf(pieces[j].substring(1, pieces[j].indexOf("}")));
							// len sums every placeholder size and literal length, which is the
							// longest content the template allows.
							len += p_size;
							if(mergedPieces.size() >= 1){
								String lastPiece = mergedPieces.get(mergedPieces.size() - 1);
								//连续正则进行合并
								if(lastPiece.startsWith("{") && lastPiece.endsWith("}")){
									int p_size_prev = Integer.valueOf(lastPiece.substring(1, lastPiece.indexOf("}")));
									// Two placeholders in a row have no literal to cut between
									// them, so they become one with the summed size: {2} followed
									// by {3} becomes {5}.
									lastPiece = "{" + (p_size_prev + p_size) + "}";
									mergedPieces.set(mergedPieces.size() - 1, lastPiece);
								}else{
									mergedPieces.add(s);
								}
							}else{
								mergedPieces.add(s);
							}
						} else {
							// Empty literal pieces, from "%%,%%" at either end or doubled, stay
							// out of the merged list. indexOf("") is 0, so they never clear containsAll.
							if (s != null && !"".equals(s))
							{
								mergedPieces.add(s);
							}

							// Here a literal only has to appear somewhere; its position is checked
							// in the second pass.
							if (smsContent.indexOf(s) == -1)
							{
								containsAll = false;
							}
							len += s.length();
						}
					}

					// 处理最后一个
					if (pieces != null)
					{
						// A trailing literal must close the content, because the second pass does
						// not look at text left over after the last literal.
						if (!pieces[pieces.length - 1].startsWith("{") || !pieces[pieces.length - 1].endsWith("}"))
						{
							if (!smsContent.endsWith(pieces[pieces.length - 1]))
							{
								containsAll = false;
							}
						}
					}

					// For A%%,%%{3}%%,%%B, len is 1+3+1 = 5, so AxyB (length 4) goes on while
					// AwxyzB (length 6) is rejected here.
					if (containsAll && smsContent.length() <= len)
					{
						// From here indices follow the merged list. It is never longer than the
						// raw split, so pieceContent has room.
						pieces = mergedPieces.toArray(new String[mergedPieces.size()]);
						boolean mismatch = false;
						// Records in pieceContent what each merged piece covered. Trace for AxyB:
						// A is at the front, leaving xyB; {3} cuts up to B, capturing xy; B is at
						// the front, leaving nothing.
						for (int j = 0; j < pieces.length; j++)
						{
							String s = pieces[j];
							if ("".equals(s))
							{
								pieceContent[j] = s;
								continue;
							}

							if (s.startsWith("{") && s.endsWith("}"))
							{
								// 是否为最后一个
								if (j == pieces.length - 1)
								{
									// A final placeholder takes whatever content remains.
									pieceContent[j] = restContent;
								}
								else if (pieces.length > j + 1)
								{
									// After merging, the next piece is a literal, so the
									// placeholder covers everything before that literal's first
									// occurrence in the remaining text.
									if (restContent.indexOf(pieces[j + 1]) != -1)
									{
										pieceContent[j] = restContent.substring(0, restContent.indexOf(pieces[j + 1]));
										restContent = restContent.substring(pieceContent[j].length());
									}
									else
									{
										mismatch = true;
										break;
									}
								}
							}
							else
							{
								pieceContent[j] = s;
								// A literal must stand at the front of the remaining content, and
								// removes its own length from it.
								if (!restContent.startsWith(s))
								{
									mismatch = true;
									break;
								}
								restContent = restContent.substring(s.length());

								// countStr looks at the whole content, not the remainder; if the
								// literal occurs more than once, cutting at first occurrences may
								// split wrongly, so the walk stops and the branch below decides.
								int num = countStr(smsContent, s);
								if (num > 1)
								{
									repeat = num;
									break;
								}

							}
						}

						if (mismatch)
						{
							// The next literal was not found after a placeholder, or a literal was
							// not at the front, so this template does not fit.
							continue;
						}
						// 文字重复出现时改用正则匹配
						if (repeat > 1)
						{
							AuditTemplate auditTpl = null;
							// regex_match_spids is a semicolon-separated list of sp IDs, compared
							// as strings with spId.
							String regexSpIds = SystemMessage.getString("regex_match_spids");
							if (regexSpIds != null && !"".equals(regexSpIds))
							{
								String[] regexSpIdArr = regexSpIds.split(";");
								List<String> regexSpIdList = Arrays.asList(regexSpIdArr);

								if (regexSpIdList.contains(String.valueOf(spId)))
								{
									long regexStart = System.currentTimeMillis();
									// Matches against the compiled patterns of all of this sp's
									// templates; its result is returned as is, so the remaining
									// templates' literal checks are not resumed.
									auditTpl = SmsNoAuditNew.matchTemplate(spId,smsContent, list);
									logger.info("regex match template: " + (auditTpl != null) + ", cost " + (System.currentTimeMillis() - regexStart) + " ms");
									return auditTpl;
								}
								else
								{
									// An sp outside the list accepts this template without the
									// per-placeholder length check.
									return auditTemplate;
								}
							}
							else
							{
								return auditTemplate;
							}
						}

						// 判断是否长度正确
						for (int j = 0; j < pieces.length; j++)
						{
							// Each placeholder's captured text must fit its size; in the trace, xy
							// has 2 characters against {3}, so the template matches.
							if (pieces[j].startsWith("{") && pieces[j].endsWith("}"))
							{
								int p_size = Integer.valueOf(pieces[j].substring(pieces[j].indexOf("{") + 1, pieces[j].indexOf("}")));
								if (pieceContent[j].length() > p_size)
								{
									isLenRight = false;
									logger.info(pieces[j] + "|" + pieceContent[j] + "length not right:" + smsContent + ":"+auditTemplate.getTemplate());
									break;
								}
							}
						}

						if (isLenRight)
						{
							return auditTemplate;
						}
					}
				} catch (Exception e) {
					logger.error(spId+",audit template:" + e.getMessage() + "|" + smsContent, e);
				}
			}
			logger.debug("isMatch:false");
			return null;
		}
	}
	
	/**
	 * 
	 * @param smsContent 短信内容
	 * @param template 模板
	 * @return 命中模板时返回模板，否则返回null
	 */
	public static String matchTemplate(Long spId,String smsContent,String template){
		// Runs the same checks as the list-based method on one template string, returning that
		// string on a match and null otherwise, including after any exception.
		try {
			//模板
			String[] pieces = template.split("%%,%%");
			// 是否包含
			boolean containsAll = true;
			// 是否长度正确
			boolean isLenRight = true;
			//长度
			int len = 0;
			// 题词大于1
			int repeat = 1;
			//保存替代变量后的内容
			String[] pieceContent = new String[pieces.length];
			String restContent = smsContent;
			List<String> mergedPieces = new ArrayList<String>();
			for (int j = 0; j < pieces.length; j++) {
				String s = pieces[j];
				if (s.startsWith("{") && s.endsWith("}")) {
					int p_size = Integer.valueOf(pieces[j].substring(1, pieces[j].indexOf("}")));
					len += p_size;
					if(mergedPieces.size() >= 1){
						String lastPiece = mergedPieces.get(mergedPieces.size() - 1);
						//连续正则进行合并
						if(lastPiece.startsWith("{") && lastPiece.endsWith("}")){
							int p_size_prev = Integer.valueOf(lastPiece.substring(1, lastPiece.indexOf("}")));
							lastPiece = "{" + (p_size_prev + p_size) + "}";
							mergedPieces.set(mergedPieces.size() - 1, lastPiece);
						}else{
							mergedPieces.add(s);
						}
					}else{
						mergedPieces.add(s);
					}
				} else {
					if (s != null && !"".equals(s))
					{
						mergedPieces.add(s);
					}

					if (smsContent.indexOf(s) == -1)
					{
						containsAll = false;
					}
					len += s.length();
				}
			}

			// 处理最后一个
			if (pieces != null)
			{
				if (!pieces[pieces.length - 1].startsWith("{") || !pieces[pieces.length - 1].endsWith("}"))
				{
					if (!smsContent.endsWith(pieces[pieces.length - 1]))
					{
						containsAll = false;
					}
				}
			}

			if (containsAll && smsContent.length() <= len)
			{
				pieces = mergedPieces.toArray(new String[mergedPieces.size()]);
				boolean mismatch = false;
				for (int j = 0; j < pieces.length; j++)
				{
					String s = pieces[j];
					if ("".equals(s))
					{
						pieceContent[j] = s;
						continue;
					}

					if (s.startsWith("{") && s.endsWith("}"))
					{
						// 是否为最后一个
						if (j == pieces.length - 1)
						{
							pieceContent[j] = restContent;
						}
						else if (pieces.length > j + 1)
						{
							if (restContent.indexOf(pieces[j + 1]) != -1)
							{
								pieceContent[j] = restContent.substring(0, restContent.indexOf(pieces[j + 1]));
								restContent = restContent.substring(pieceContent[j].length());
							}
							else
							{
								mismatch = true;
								break;
							}
						}
					}
					else
					{
						pieceContent[j] = s;
						restContent = restContent.substring(s.length());

						int num = countStr(smsContent, s);
						if (num > 1)
						{
							repeat = num;
							break;
						}

					}
				}

				if (mismatch)
				{
					return null;
				}
				// 文字重复出现时改用正则匹配
				if (repeat > 1)
				{
					String auditTpl = null;
					String regexSpIds = SystemMessage.getString("regex_match_spids");
					if (regexSpIds != null && !"".equals(regexSpIds))
					{
						String[] regexSpIdArr = regexSpIds.split(";");
						List<String> regexSpIdList = Arrays.asList(regexSpIdArr);

						if (regexSpIdList.contains(String.valueOf(spId)))
						{
							long regexStart = System.currentTimeMillis();
							// Here the regex built from this same template decides, instead of
							// precompiled patterns.
							auditTpl = SmsNoAuditNew.matchTemplate(smsContent, template) ? template : null;
							System.out.println("regex match template: " + (auditTpl != null) + ", cost " + (System.currentTimeMillis() - regexStart) + " ms");
							return auditTpl;
						}
						else
						{
							return template;
						}
					}
					else
					{
						return template;
					}
				}

				// 判断是否长度正确
				for (int j = 0; j < pieces.length; j++)
				{
					if (pieces[j].startsWith("{") && pieces[j].endsWith("}"))
					{
						int p_size = Integer.valueOf(pieces[j].substring(pieces[j].indexOf("{") + 1, pieces[j].indexOf("}")));
						if (pieceContent[j].length() > p_size)
						{
							isLenRight = false;
							System.out.println(pieces[j] + "|" + pieceContent[j] + "length not right:" + smsContent + ":"+template);
							break;
						}
					}
				}

				if (isLenRight)
				{
					return template;
				}
			}
		} catch (Exception e) {
			logger.error(spId+",audit template:" + e.getMessage() + "|" + smsContent, e);
		}
		logger.debug("isMatch:false");
		return null;
	}
	
	/**
	 * Returns the first template whose compiled pattern matches the whole trimmed content, or
	 * null; entries without a pattern are logged and skipped.
	 */
	public static AuditTemplate matchTemplate(Long spId,String smsContent,List<Map<String, Object>> list){

		if(list == null || list.size() <= 0){
			logger.debug("regex isMatch:false");
			return null;
		}else{
			for(int i = 0;i<list.size();i++){
				try {
					//正则模板
					Pattern pattern = (Pattern)list.get(i).get("pattern");
					if(pattern == null){
						logger.info(spId+" pattern is null");
						continue;
					}
					// matches requires the whole trimmed text to fit the pattern, not just a part
					// of it.
					Matcher matcher = pattern.matcher(smsContent.trim());
					if(!matcher.matches()){
						continue;
					}
					return (AuditTemplate)list.get(i).get("auditTemplate");
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(spId+",regex audit template:" + e);
				}
			}
			logger.debug("regex isMatch:false");
			return null;
		}
	}
	
	/**
	 * Runs the string overload on a sample: the two placeholders capture three and one characters,
	 * within {20} and {10}, and each literal occurs once, so the template itself is printed.
	 */
	public static void main(String[] args) {
		String smsContent = "【某品牌】亲爱的星耀卡会员，您已购满2罐可免费领好礼！登录某品牌100公众号>会员中心>我的，奶粉/益生菌/纸尿裤等任选！退订回T";
		String result = SmsNoAuditNew.matchTemplate(Long.valueOf(1468), smsContent, "【某品牌】亲爱的%%,%%{20}%%,%%会员，您已购满%%,%%{10}%%,%%罐可免费领好礼！登录某品牌100公众号>会员中心>我的，奶粉/益生菌/纸尿裤等任选！退订回T");
		System.out.println(result);
		String new_content = "您正在注册某童装APP，短信校验码416789。某童装官方APP，如非本人操作，请忽略。";
	}
	
	/**
	 * Runs the same two-pass check against a fixed text held in the method; it has no separator,
	 * so it is one literal, and content that contains it without being longer must equal it.
	 */
	private static boolean matchTemplate(String smsContent) {
		try {
			String template = "【某生鲜】好消息！好消息！非常感谢您购买我们家的老母鸡！本店正在举行好评返现活动，凭五星带文字好评截图找客服领取5元现金红包！！退订回T";
			String[] pieces = template.split("%%,%%");
			// 是否包含
			boolean containsAll = true;
			// 是否长度正确
			boolean isLenRight = true;
			//长度
			int len = 0;
			// 题词大于1
			int repeat = 1;
			//保存替代变量后的内容
			String[] pieceContent = new String[pieces.length];
			String restContent = smsContent;
			List<String> mergedPieces = new ArrayList<String>();
			for (int j = 0; j < pieces.length; j++) {
				String s = pieces[j];
				if (s.startsWith("{") && s.endsWith("}")) {
					int p_size = Integer.valueOf(pieces[j].substring(1, pieces[j].indexOf("}")));
					len += p_size;
					if(mergedPieces.size() >= 1){
						String lastPiece = mergedPieces.get(mergedPieces.size() - 1);
						//连续正则进行合并
						if(lastPiece.startsWith("{") && lastPiece.endsWith("}")){
							int p_size_prev = Integer.valueOf(lastPiece.substring(1, lastPiece.indexOf("}")));
							lastPiece = "{" + (p_size_prev + p_size) + "}";
							mergedPieces.set(mergedPieces.size() - 1, lastPiece);
						}else{
							mergedPieces.add(s);
						}
					}else{
						mergedPieces.add(s);
					}
				} else {
					if (s != null && !"".equals(s))
					{
						mergedPieces.add(s);
					}

					if (smsContent.indexOf(s) == -1)
					{
						containsAll = false;
					}
					len += s.length();
				}
			}

			if (containsAll && smsContent.length() <= len)
			{
				pieces = mergedPieces.toArray(new String[mergedPieces.size()]);
				boolean mismatch = false;
				for (int j = 0; j < pieces.length; j++)
				{
					String s = pieces[j];
					if ("".equals(s))
					{
						pieceContent[j] = s;
						continue;
					}

					if (s.startsWith("{") && s.endsWith("}"))
					{
						// 是否为最后一个
						if (j == pieces.length - 1)
						{
							pieceContent[j] = restContent;
						}
						else if (pieces.length > j + 1)
						{
							if (restContent.indexOf(pieces[j + 1]) != -1)
							{
								pieceContent[j] = restContent.substring(0, restContent.indexOf(pieces[j + 1]));
								restContent = restContent.substring(pieceContent[j].length());
							}
							else
							{
								mismatch = true;
								break;
							}
						}
					}
					else
					{
						pieceContent[j] = s;
						restContent = restContent.substring(s.length());

						int num = countStr(smsContent, s);
						if (num > 1)
						{
							repeat = num;
							break;
						}

					}
				}

				if (mismatch)
				{
					return false;
				}
				//REGEX
				if (repeat > 1)
				{
					return matchTemplate(smsContent, template);
				}

				// 判断是否长度正确
				for (int j = 0; j < pieces.length; j++)
				{
					if (pieces[j].startsWith("{") && pieces[j].endsWith("}"))
					{
						int p_size = Integer.valueOf(pieces[j].substring(pieces[j].indexOf("{") + 1, pieces[j].indexOf("}")));
						if (pieceContent[j].length() > p_size)
						{
							isLenRight = false;
							logger.info(pieces[j] + "|" + pieceContent[j] + "length not right:" + smsContent + ":" + "????????????");
							break;
						}
					}
				}

				if (isLenRight)
				{
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("???????,audit template:" + e + "|" + smsContent);
		}
		return false;
	}
	
	/**
	 * Builds a regex with each literal as written and each {n} as .{0,n}, so A%%,%%{3}%%,%%B
	 * becomes A.{0,3}B, and requires the trimmed content to match it whole.
	 */
	private static boolean matchTemplate(String smsContent,String template){
		try {
			// 模板字符串拆分
			String[] pieces = template.split("%%,%%");
			// 是否包含
			boolean containsAll = true;
			//长度
			int len = 0;

			StringBuffer regex = new StringBuffer();

			for (int j = 0; j < pieces.length; j++) {
				String s = pieces[j];
				if (s.startsWith("{") && s.endsWith("}")) {
					int p_size = Integer.valueOf(pieces[j].substring(pieces[j].indexOf("{")+1, pieces[j].indexOf("}")));
					len += p_size;
					regex.append(".").append("{0,").append(p_size).append("}");
				} else {
					regex.append(s);
					if (smsContent.indexOf(s) == -1)
					{
						containsAll = false;
					}
					len += s.length();
				}
			}

			// The same literal and length bounds as the two-pass check are applied before
			// compiling.
			if (!containsAll || smsContent.length() > len)
			{
				return false;
			}

			// 正则判断
			Pattern pattern = Pattern.compile(regex.toString());
			// The length bound above used the untrimmed content, while the regex sees it trimmed.
			Matcher matcher = pattern.matcher(smsContent.trim());

			if (!matcher.matches()) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("??????,regex audit template:" + e);
		}
		return false;
	}
	
	//统计已经匹配上的文字在短信中出现的次数，最多统计3次
	public static int countStr(String content,String subStr)  
    {  
        // Callers only need to know whether there is more than one occurrence. The next search
        // starts at the end of a match, so "abab" with "ab" counts 2.
        int count = 0;  
        int index = 0;  
        // Counting stops at 3, so the result is between 0 and 3.
        while(count < 3){
        	index = content.indexOf(subStr, index);
        	if(index == -1){
        		break;
        	}
        	count++;
        	// Skipping past the whole match means overlaps are not counted: aaa with aa counts 1.
        	index = (index + subStr.length());
        }
        
        return count;   
    }
}
