package com.quararex.function;

/**
 * Texts of the errors: none[] by SndaError's errID (0 storage not ready, 1 no network), messages[]
 * by the recognition server's decoder error id.
 */
public class ErrorMessages
{
	public static String[] none = { "存储卡不可用", "网络不可用" };
	public static String[] messages = { "识别请求无法解析", "鉴权失败" };
}
