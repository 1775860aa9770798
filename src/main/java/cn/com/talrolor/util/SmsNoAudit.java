/*
 * Keeps a static map from sp id to a list of templates, which hasSp checks. main turns a
 * template's {x} placeholders into a regex, matches sample content against it and, on a mismatch,
 * logs the fixed fragments the content lacks.
 */
package cn.com.talrolor.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNoAudit {
    private static final Logger logger = LoggerFactory.getLogger(SmsNoAudit.class);
	//五分钟
	private static int cache_time_five = 1000 * 60 * 5;
	
	private static Map audit_template_map = new HashMap();
	
	private static Date flag_date = new Date();
	
	
	/**
	 * True only for a non-empty list; a missing key gives false. The key must be a Long, since an
	 * Integer with the same value is not equal to it.
	 */
	public static boolean hasSp(Long spId)
	{
		List list = (List)audit_template_map.get(spId);
		if(list != null && list.size()> 0)
		{
			return true;
		}
		return false;
	}

	public static void main(String[]args)
	{
		String template = "【某商城】您通过微信支付{x}元。返现{x}元，去某商城金融提现>short.example/{xx}";
		Pattern pattern = Pattern.compile(".*(\\{x+\\}).*");
		String oldTemplate = template;
		Matcher matcher;
		// 将每个 {x...} 占位符替换为 .{0,n*10}，替换后重新匹配
		for (matcher = pattern.matcher(template); matcher.find(); matcher = pattern.matcher(template))
		{
			String placeholder = matcher.group(1);
			logger.info(placeholder);
			String escaped = placeholder.replace("{","\\{").replace("}","\\}");
			logger.info(escaped);
			String vars = placeholder.substring(placeholder.indexOf("{")+1,placeholder.indexOf("}"));
			logger.info(vars);
			
			// Width is ten per x: {x} becomes .{0,10}. The new text has no x inside braces, so the
			// loop ends.
			String replacement = ".{0,"+vars.length()*10+"}";
			logger.info(replacement);
			template = template.replaceAll(escaped, replacement);
			logger.info("");
		}
		Pattern contentPattern = Pattern.compile(template);
		
		String content = "【某商城】您通过微信支付127.50元。返现23.37元，去某商城金融提现>short.example/1sD00-rC";
		Matcher contentMatcher = contentPattern.matcher(content);
		if (contentMatcher.matches())
		{
			logger.info("isAudit:false");
		}
		else
		{
			logger.info("old_a:"+oldTemplate);
			
			// Splits on {, | or }, so parts starting with x are placeholder names and are skipped.
			String[] parts = oldTemplate.split("[\\{|\\}]");
			
			for(int i = 0; i< parts.length;i++)
			{
				if (!parts[i].startsWith("x"))
				{
					pattern = Pattern.compile(parts[i]);
					matcher = pattern.matcher(content);
					if (!matcher.find())
					{
						logger.info(parts[i]);
					}
				}
			}
		}
	}
}
