/**
 * The level data: world titles, stage widths (in screen widths) and, per [world][stage], the rows that
 * GameScreen reads, laid out as its comments describe. Every new Curtain() builds its tables afresh,
 * since play writes into them. The floor is a step at y 168, walked on at y 159.
 */
public class Curtain {
	String[] worldTitles = { "第一关 营区", "第二关 峡谷", "第三关 仓库", "第四关 总部" };
	String[] worldSubtitles = { "潜入营区", "飞越峡谷", "夜探仓库", "决战总部" };
	int[] stageCounts = { 2, 1, 1, 1 };
	int[][] stageWidths = { { 3, 3 }, { 3 }, { 3 }, { 3 } };
	// x, bottom y, width, height, image
	int[][][][] walls = {
			{ { { 270, 118, 128, 48, 0 }, { 420, 125, 32, 20, 1 } }, { { 0, 120, 64, 40, 0 } } },
			{ { { 440, 159, 64, 48, 0 } } }, { { { 270, 118, 128, 48, 1 } } }, { { { 400, 159, 96, 56, 0 } } } };
	// x, y (walked on 9 px above), width, held, flipped
	int[][][][] steps = {
			{ { { 0, 168, 528, 0, 0 }, { 280, 118, 100, 0, 0 } },
					{ { 0, 168, 528, 0, 0 }, { 180, 128, 32, 0, 1 } } },
			{ { { 0, 168, 250, 0, 0 }, { 280, 168, 248, 0, 0 } } },
			{ { { 0, 168, 528, 0, 0 }, { 280, 118, 100, 0, 0 } } },
			{ { { 0, 168, 528, 0, 0 } } } };
	// x, bottom y, width, height
	int[][][][] barriers = { { { { 420, 125, 32, 20 } }, {} }, { {} }, { {} }, { {} } };
	// x, bottom y, image
	int[][][][] windows = { { { { 70, 100, 0 }, { 330, 100, 1 } }, { { 20, 100, 1 } } }, { { { 460, 130, 0 } } },
			{ { { 300, 100, 0 } } }, { { { 420, 130, 1 } } } };
	// x, foot y, height, in use
	int[][][][] ladders = { { { { 300, 159, 50, 0 } }, {} }, { {} }, { { { 300, 159, 50, 0 } } }, { {} } };
	// x, bottom y, held, height
	int[][][][] posts = { { {}, { { 230, 159, 0, 50 } } }, { {} }, { {} }, { { { 200, 159, 0, 50 } } } };
	// x, y, width, held
	int[][][][] bars = { { {}, { { 100, 107, 64, 0 } } }, { {} }, { {} }, { {} } };
	// x, bottom y
	int[][][][] minePickups = { { {}, { { 60, 159 } } }, { {} }, { {} }, { { { 60, 159 } } } };
	// x, bottom y, height
	int[][][][] poles = { { { { 390, 159, 40 } }, {} }, { {} }, { {} }, { {} } };
	// x, bottom y, spent, blink
	int[][][][] mines = { { {}, { { 300, 159, 0, 0 }, { 318, 159, 0, 4 } } }, { {} }, { {} },
			{ { { 300, 159, 0, 0 }, { 330, 159, 0, 4 } } } };
	// x, bottom y
	int[][][][] doors = { { { { 150, 159 } }, { { 380, 159 } } }, { {} }, { { { 200, 159 } } }, { {} } };
	// x limits, base bottom y, x, direction, firing, bob direction, bob index, pause
	int[][][][] lasers = { { {}, { { 340, 420, 40, 340, 1, 0, 1, 1, 0 } } }, { {} },
			{ { { 150, 250, 40, 150, 1, 0, 1, 1, 0 } } }, { {} } };
	// x, bottom y
	int[][][][] plants = { { { { 40, 159 }, { 480, 159 } }, { { 150, 159 } } }, { { { 20, 159 } } }, { {} },
			{ { { 120, 159 } } } };
	// x, bottom y, retired, dx, dy, turn x
	int[][][][] gliders = { { {}, {} }, { { { -40, 125, 0, 2, 0, 301 } } }, { {} }, { {} } };
	// x, bottom y, left limit, right limit, ready, facing, wait cycles
	int[][][][] enemies = {
			{ { { 260, 159, 100, 236, 1, 0, 20 }, { 310, 109, 290, 296, 1, 1, 15 } },
					{ { 470, 159, 440, 456, 1, 0, 20 } } },
			{ { { 200, 159, 150, 226, 0, 1, 20 }, { 440, 159, 420, 456, 1, 1, 20 } } },
			{ { { 310, 109, 290, 296, 1, 1, 15 }, { 420, 159, 380, 456, 1, 0, 20 } } },
			{ { { 420, 159, 360, 456, 1, 0, 20 } } } };
	// x, bottom y, mainState, state
	int[][][] playerStarts = { { { 20, 159, 0, 0 }, { 20, 159, 0, 0 } }, { { 20, 159, 0, 0 } },
			{ { 20, 159, 0, 0 } }, { { 20, 159, 0, 0 } } };
	// x, y
	int[][][] exitPoints = { { { 510, 159 }, { 510, 159 } }, { { 510, 159 } }, { { 510, 159 } }, { { 510, 159 } } };
	// set 0 opens world 0, set w + 1 closes world w; even lines the player's, odd lines the captain's
	String[][][] dialogs = {
			{ { "长官,我已到达", "敌人营区外围。" }, { "很好,吉儿。", "潜入营区,找到", "敌人的电脑。" }, { "明白,马上行动!" } },
			{ { "营区的电脑", "找到了!" }, { "干得好!", "下一站是峡谷。" } },
			{ { "峡谷已经", "飞越了。" }, { "敌人在仓库里", "藏了情报。" } },
			{ { "仓库的情报", "拿到了!" }, { "最后一站:", "敌人总部!" } },
			{ { "总部的电脑", "已经控制了!" }, { "任务完成,", "辛苦了吉儿!" } } };
}
