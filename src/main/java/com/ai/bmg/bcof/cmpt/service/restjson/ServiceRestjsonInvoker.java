/*
 * Calls a remote HTTP endpoint with JSON and returns its parsed response. invokeService builds the
 * URL from the interface model and fills each {name} placeholder found by findVarsFromUrl from
 * busiParam, falling back to sysParam. Declared method parameters that are not URL placeholders
 * become the request body, or the query string for GET. A fresh RestTemplate sends the request
 * with sysParam carried in a header, and the result is accepted only on 200 OK with a zero or
 * absent rtnCode/returnCode.
 */
package com.ai.bmg.bcof.cmpt.service.restjson;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.ai.bmg.cst.common.cmpt.scan.Cmpt;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Cmpt
public class ServiceRestjsonInvoker implements IServiceInvoker {

	@Override
	public String getKey() {
		// Fixed key string that identifies this invoker type.
		return "REST-JSON";
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam)
			throws Exception {
		// 1.准备需要的变量
		String restType = info.getRestType();
		String httpIpPort = info.getHttpIpPort();
		String controllerPath = info.getControllerPath();
		String methodPath = info.getMethodPath();
		String methodParameters = info.getMethodParameters();
		StringBuilder path = new StringBuilder();
		path.append(httpIpPort);
		if (controllerPath != null)
			path.append(controllerPath);
		path.append("/").append(methodPath);
		String url = path.toString();
		Map<String, Object> paramMap = new HashMap<>();
		StringBuilder query = new StringBuilder();
		// 1.2 判断有没有url变量
		List<String> urlVars = findVarsFromUrl(url);
		// 1.3处理有url变量
		for (String urlVar : urlVars) {
			// busiParam wins over sysParam, and a placeholder with no value in either stays
			// literally in the URL.
			Object varValue = busiParam.get(urlVar);
			if (varValue == null)
				varValue = sysParam.get(urlVar);
			if (varValue != null) {
				// StringUtils.replace replaces every occurrence, so a placeholder repeated in the
				// path is filled everywhere.
				url = StringUtils.replace(url, "{" + urlVar + "}",
						String.valueOf(varValue));
			}
		}
		// 1.4处理变量
		Object requestBodyParam = null;
		if (methodParameters != null && !methodParameters.trim().isEmpty()) {
			// "String name, Long id" splits into "String name" and " Long id".
			String[] paramDefs = StringUtils.split(methodParameters, ",");
			for (String paramDef : paramDefs) {
				// 1.4.2 参数定义格式: 类型 名称
				String[] paramParts = StringUtils.split(paramDef, " ");
				// Each definition needs at least two tokens; StringUtils.split drops empty tokens,
				// so " Long id" gives ["Long","id"] and the name is "id".
				String paramName = paramParts[1];
				// 1.4.3 paramValue
				if (paramName != null) {
					paramName = paramName.trim();
					Object paramValue = busiParam.get(paramName);
					if (paramValue == null)
						paramValue = sysParam.get(paramName);
					// 非url变量才作为@RequestBody
					if (!urlVars.contains(paramName)) {
						// Each non-URL parameter overwrites the previous one, so with several
						// declared only the last becomes the body.
						requestBodyParam = paramValue;
						// Parameters a and b give "?a={a}&b={b}", which RestTemplate expands from
						// paramMap on GET.
						query.append(query.length() == 0 ? "?" : "&").append(paramName).append("={").append(paramName).append("}");
					}
					// 为get请求的准备
					paramMap.put(paramName, paramValue);
				}
			}
		}
		// 2.准备调用
		RestTemplate restTemplate = new RestTemplate();
		// 2.1 准备converter
		FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
		MappingJackson2HttpMessageConverter jsonMessageConverter = new MappingJackson2HttpMessageConverter();

		// 2.2.1 接收的类型
		List<MediaType> supportedMediaTypes = new ArrayList<>();
		MediaType textType = new MediaType("text", "plain");
		supportedMediaTypes.add(textType);
		MediaType jsontype = new MediaType("charset", "utf-8");
		supportedMediaTypes.add(jsontype);
		MediaType htmlType = new MediaType("text", "html");
		supportedMediaTypes.add(htmlType);
		MediaType json = new MediaType("application", "json");
		supportedMediaTypes.add(json);
		jsonMessageConverter.setSupportedMediaTypes(supportedMediaTypes);
		// The converters are appended after RestTemplate's default list, so the defaults are tried
		// before these.
		restTemplate.getMessageConverters().addAll(Arrays.asList(new HttpMessageConverter<?>[] { formConverter, jsonMessageConverter }));
		// 2.2.准备header
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		ObjectMapper mapper = new ObjectMapper();
		// sysParam is serialized to JSON and then URL-encoded so that it fits in a single header
		// value.
		String sysParamString = mapper.writeValueAsString(sysParam);
		sysParamString = URLEncoder.encode(sysParamString, "UTF-8");
		headers.add("sysParam", sysParamString);
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestBodyParam, headers);
		ResponseEntity<Object> resp = null;

		// restType is matched case-insensitively; any value other than these four leaves resp null
		// and leads to the exception below.
		if (restType.equalsIgnoreCase(HttpMethod.POST.name())) {
			resp = restTemplate.exchange(url, HttpMethod.POST, requestEntity, Object.class);
		} else if (restType.equalsIgnoreCase(HttpMethod.GET.name())) {
			// GET sends no body, but the headers built above, and the non-URL parameters as a query
			// string filled from paramMap.
			resp = restTemplate.exchange(url + query, HttpMethod.GET, new HttpEntity<Object>(headers), Object.class, paramMap);
		} else if (restType.equalsIgnoreCase(HttpMethod.PUT.name())) {
			resp = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, Object.class);
		} else if (restType.equalsIgnoreCase(HttpMethod.DELETE.name())) {
			resp = restTemplate.exchange(url, HttpMethod.DELETE, requestEntity, Object.class);
		}
		// Only exactly 200 is accepted, so a 201 or 204 response also throws here.
		if (resp != null && resp.getStatusCode().equals(HttpStatus.OK)) {
			// 当请求到的返回有rtnCode的时候，去判断rtnCode
			Object body = resp.getBody();
			// With Object as the target type, Jackson maps a JSON object to LinkedHashMap; arrays
			// and scalars skip the code check and are returned unchanged.
			if (body instanceof LinkedHashMap) {
				// rtnCode is checked before returnCode. Only 0 or a missing code passes, as a
				// string or a number.
				Object resultCode = ((LinkedHashMap) body).get("rtnCode");
				if (resultCode == null) {
					resultCode = ((LinkedHashMap) body).get("returnCode");
				}
				// The comparison is on toString, so "00" or 0.0 fails while "0" and 0 pass.
				if(resultCode!=null&&!resultCode.toString().equals("0")) {
					throw new Exception(
							"restFul服务执行结果不正确。具体信息为:\n" + resp.getBody());
				}else {
					return resp.getBody();
				}
			}else {
				return resp.getBody();
			}
		} else {
			throw new Exception("restFul服务执行结果不正确。具体信息为:\n"
					+ (resp == null ? "resp为null！" : resp.getBody()));
		}

	}

	/**
	 * Returns placeholder names in URL order and keeps duplicates; "{}" yields an empty name, and
	 * "{a{b}" yields only "b", because the match cannot cross a second '{'.
	 */
	private List<String> findVarsFromUrl(String url) {
		List<String> varList = new ArrayList<>();
		// 匹配url中的{变量名}
		Pattern pattern = Pattern.compile("\\{[^\\{]*\\}");
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {
			String urlVar = matcher.group();
			urlVar = StringUtils.replace(urlVar, "{", "");
			urlVar = StringUtils.replace(urlVar, "}", "");
			varList.add(urlVar);
		}
		return varList;
	}

}
