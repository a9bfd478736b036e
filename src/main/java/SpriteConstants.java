public interface SpriteConstants{
	
	public static final int[][] framePositions={
			{46,128},{71,128},{46,128},{21,128},
			{30,123},{65,123},{30,123},{4,123}
			};

	/**
	 * Eight rows, the same count as framePositions; each row holds two values.
	 */
	public static final int[][] frameSizes={
		{54,93},{82,93},{73,93},{45,93},
		{52,92},{77,92},{83,92},{52,92}
		};
	
	public static final int[] zeroPadding={
		0,0,0,0
	};
	
	public static final int[] frameDimensions =
	{
		16, 16,
		23, 23,
	};
	
}
