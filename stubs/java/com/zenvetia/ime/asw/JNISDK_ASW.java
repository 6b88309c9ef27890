/*
 * Stand-in for the native phrase association engine com.zenvetia.ime.asw.JNISDK_ASW that
 * RelationModel, the Chinese keyboards and the handwriting keyboards call (no published source;
 * written from its callers). It keeps its own short list of common phrases below: traditional for
 * code page 950, simplified for 936, both for 1024 (any other code page has none). For a seed it
 * gives the phrases that start with the seed, space separated and ended by a 0 char; a phrase
 * learned with UpdateAIRecord comes first from then on. Calls are serialized.
 */
package com.zenvetia.ime.asw;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class JNISDK_ASW {
	/** Phrases of the connected code page, in rank order; null while disconnected. */
	private static List<String> sPhrases;
	/** Phrases picked by the user, latest first. */
	private static final LinkedList<String> sLearned = new LinkedList<String>();

	private static final String[] TRADITIONAL = {
			"天氣 天空 天下 天天 天然 天才 天使",
			"好的 好像 好處 好吃 好看 好多 好久",
			"我們 我的 我國",
			"你們 你好 你的",
			"中國 中文 中心 中間 中午 中華 中學",
			"大家 大學 大小 大人 大概 大陸 大多",
			"人們 人民 人生 人口 人類 人員",
			"不是 不要 不會 不過 不同 不錯 不好 不用",
			"是否 是的",
			"的確",
			"一個 一樣 一起 一定 一下 一些 一直 一般 一天",
			"在於 在家",
			"有人 有些 有的 有點 有名 有用 有趣 有時",
			"明天 明白 明年 明顯 明星",
			"日本 日期 日子 日記 日常",
			"月亮 月份 月餅 月光",
			"學生 學校 學習 學問 學期",
			"生活 生日 生命 生氣 生意 生產",
			"時間 時候 時代 時期",
			"今天 今年 今晚 今後",
			"家人 家裡 家庭 家鄉 家長",
			"工作 工人 工具 工廠 工程",
			"電話 電腦 電視 電影 電子",
			"手機 手錶 手指 手術",
			"愛情 愛心 愛人 愛好",
			"朋友",
			"國家 國際 國內 國外 國語",
			"爸爸 爸媽",
			"媽媽",
			"氣候 氣溫 氣氛 氣象",
			"空氣 空間 空中",
			"這個 這些 這樣 這裡 這麼",
			"那個 那些 那樣 那裡 那麼",
			"什麼",
			"台灣 台北 台中 台南",
			"上午 上班 上課 上面 上網",
			"下午 下班 下課 下雨 下面",
			"小時 小心 小孩 小學 小姐 小說",
			"老師 老人 老闆 老家",
			"先生 先進",
			"新聞 新年 新鮮",
			"公司 公園 公車 公共 公斤",
			"開始 開心 開會 開車 開放",
			"出來 出去 出現 出發 出生",
			"來自 來到",
			"去年 去過",
			"吃飯",
			"謝謝",
			"對不起 對了 對方 對話",
			"沒有 沒事 沒關係",
			"可以 可能 可是 可愛",
			"知道 知識",
			"現在 現代 現場",
			"以後 以前 以為 以及",
			"早上 早安 早餐",
			"晚上 晚安 晚餐",
			"東西 東方 東京",
			"水果 水平",
			"喜歡",
			"高興 高中 高速",
			"快樂 快速",
			"問題",
			"事情 事實 事件",
			"說話 說明",
			"看見 看到 看法",
			"想法 想要",
			"請問 請客",
			"車站 車子",
	};

	private static final String[] SIMPLIFIED = {
			"天气 天空 天下 天天 天然 天才 天使",
			"好的 好像 好处 好吃 好看 好多 好久",
			"我们 我的 我国",
			"你们 你好 你的",
			"中国 中文 中心 中间 中午 中华 中学",
			"大家 大学 大小 大人 大概 大陆 大多",
			"人们 人民 人生 人口 人类 人员",
			"不是 不要 不会 不过 不同 不错 不好 不用",
			"是否 是的",
			"的确",
			"一个 一样 一起 一定 一下 一些 一直 一般 一天",
			"在于 在家",
			"有人 有些 有的 有点 有名 有用 有趣 有时",
			"明天 明白 明年 明显 明星",
			"日本 日期 日子 日记 日常",
			"月亮 月份 月饼 月光",
			"学生 学校 学习 学问 学期",
			"生活 生日 生命 生气 生意 生产",
			"时间 时候 时代 时期",
			"今天 今年 今晚 今后",
			"家人 家里 家庭 家乡 家长",
			"工作 工人 工具 工厂 工程",
			"电话 电脑 电视 电影 电子",
			"手机 手表 手指 手术",
			"爱情 爱心 爱人 爱好",
			"朋友",
			"国家 国际 国内 国外 国语",
			"爸爸 爸妈",
			"妈妈",
			"气候 气温 气氛 气象",
			"空气 空间 空中",
			"这个 这些 这样 这里 这么",
			"那个 那些 那样 那里 那么",
			"什么",
			"台湾 台北 台中 台南",
			"上午 上班 上课 上面 上网",
			"下午 下班 下课 下雨 下面",
			"小时 小心 小孩 小学 小姐 小说",
			"老师 老人 老板 老家",
			"先生 先进",
			"新闻 新年 新鲜",
			"公司 公园 公车 公共 公斤",
			"开始 开心 开会 开车 开放",
			"出来 出去 出现 出发 出生",
			"来自 来到",
			"去年 去过",
			"吃饭",
			"谢谢",
			"对不起 对了 对方 对话",
			"没有 没事 没关系",
			"可以 可能 可是 可爱",
			"知道 知识",
			"现在 现代 现场",
			"以后 以前 以为 以及",
			"早上 早安 早餐",
			"晚上 晚安 晚餐",
			"东西 东方 东京",
			"水果 水平",
			"喜欢",
			"高兴 高中 高速",
			"快乐 快速",
			"问题",
			"事情 事实 事件",
			"说话 说明",
			"看见 看到 看法",
			"想法 想要",
			"请问 请客",
			"车站 车子",
	};

	private JNISDK_ASW() {
	}

	/**
	 * Connects the phrase list of codePage (950 traditional, 936 simplified, 1024 both). The
	 * dictionary folder and AI file are not read. Returns 0, or -1 for a code page without a list
	 * (the engine is then connected with no phrases).
	 */
	public static synchronized int PhraseConnect(int codePage, byte[] dictDir, byte[] aiFile) {
		sPhrases = new ArrayList<String>();
		if (codePage == 950 || codePage == 1024) {
			addPhrases(TRADITIONAL);
		}
		if (codePage == 936 || codePage == 1024) {
			addPhrases(SIMPLIFIED);
		}
		return sPhrases.isEmpty() ? -1 : 0;
	}

	/** Closes the connection; harmless when nothing is connected. Returns 0. */
	public static synchronized int PhraseDisconnect() {
		sPhrases = null;
		return 0;
	}

	/**
	 * Writes to out the phrases that start with seed (its chars up to the first 0) and are longer
	 * than it, learned ones first, separated by U+0020 and followed by a 0 char, as many as fit.
	 * Returns the number of phrases written (0 when none, or when nothing is connected).
	 */
	public static synchronized int PhraseAssociateCharsV2(char[] seed, char[] out) {
		if (sPhrases == null || seed == null || out == null || out.length == 0) {
			return 0;
		}
		int len = 0;
		while (len < seed.length && seed[len] != 0) {
			len++;
		}
		out[0] = 0;
		if (len == 0) {
			return 0;
		}
		String s = new String(seed, 0, len);
		List<String> found = new ArrayList<String>();
		for (String p : sLearned) {
			if (p.startsWith(s) && p.length() > len && sPhrases.contains(p)) {
				found.add(p);
			}
		}
		for (String p : sPhrases) {
			if (p.startsWith(s) && p.length() > len && !found.contains(p)) {
				found.add(p);
			}
		}
		int n = 0;
		int count = 0;
		for (String p : found) {
			int need = (count > 0 ? 1 : 0) + p.length();
			if (n + need > out.length - 1) {
				break;
			}
			if (count > 0) {
				out[n++] = ' ';
			}
			p.getChars(0, p.length(), out, n);
			n += p.length();
			count++;
		}
		out[n] = 0;
		return count;
	}

	/**
	 * Learns that phrase (its chars up to the first 0) was picked; seed (the last seed, may be
	 * null) is not needed. Returns 0, or -1 for an empty phrase.
	 */
	public static synchronized int UpdateAIRecord(char[] phrase, char[] seed) {
		if (phrase == null) {
			return -1;
		}
		int len = 0;
		while (len < phrase.length && phrase[len] != 0) {
			len++;
		}
		if (len == 0) {
			return -1;
		}
		String p = new String(phrase, 0, len);
		sLearned.remove(p);
		sLearned.addFirst(p);
		return 0;
	}

	private static void addPhrases(String[] lines) {
		for (String line : lines) {
			for (String p : line.split(" ")) {
				if (!sPhrases.contains(p)) {
					sPhrases.add(p);
				}
			}
		}
	}
}
