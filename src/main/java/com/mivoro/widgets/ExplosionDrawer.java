/*
 * Renders an animated particle burst entirely in the fragment shader. The shader reads a five-slot
 * vec3 uniform array in which slot 0 is the colour, slot 1 the position and component 0 of slot 4
 * the on switch, which must equal 1.0. The constructor compiles the program through Object3DImpl
 * and looks up the uniform locations, so a GL context must be current when it runs. Callers adjust
 * the data through setData, setColor and setPosition. updateValues then binds the program and
 * uploads elapsed time, resolution and the data array, and it must run before each draw.
 */
package com.mivoro.widgets;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import com.jaldalor.cpuinformation.utils.Utils;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.drawer.Object3DImpl;
import org.andresoviedo.util.android.GLUtil;

public class ExplosionDrawer extends Object3DImpl
{
    public int mGlobalTimeLocation = -1;
    public int mDataLocation = -1;
    public int mResolutionLocation = -1;

    /**
     * The clock starts when the object is constructed, and updateValues measures elapsed time from
     * here.
     */
    public long mStartTime = System.currentTimeMillis();

    /**
     * The shader uses this as the reference size when turning gl_FragCoord into particle
     * coordinates.
     */
    public float[] mResolution = {1000, 1000};
    /**
     * Holds five vec3 slots (15 floats), uploaded as u_data[5]. Slot 2 and slot 3 are not read by
     * the shader shown. Slot 4 starts at 0.0, so nothing is drawn until it is set to 1.0.
     */
    public float[] mExplosionData = {0.3f, 0.5f, 2.5f, 	// particle color

		    						  0.0f, 0.0f, 0.0f,		// position

		    						  2.3f, 0.5f, 0.5f,

		    						  0.12f, 0.15f, 2.0f,
		    						  0.0f, 0.0f, 0.0f};	// [0] == 1.0 enables drawing

	// Return the default codes
	public static String defaultVertexCode()
	{
		return vertexShaderCode;
	}
	public static String defaultFragmentCode()
	{
		return fragmentShaderCode;
	}

	// create the objects shaders
	public static String loadShaders(Context ctx, String outFile, int iShader)
    {
    	// An iShader of 0 selects the vertex source, and any other value selects the fragment
    	// source.
    	if ( iShader == 0 )
    		Utils.writeFile(ctx, outFile, vertexShaderCode);
    	else
    		Utils.writeFile(ctx, outFile, fragmentShaderCode);
    	
    	Log.i("PROGRAM", "Writing to " + outFile + " file");

    	// The returned string is whatever reads back from the file just written, not the constant
    	// itself.
    	return Utils.readFile(ctx, outFile);
    }
    
	// setup the camera effects
	public ExplosionDrawer( String vertexCode, String fragmentCode)
	{
	    // The names passed here are the position attribute and the three uniforms declared in the
	    // shaders below.
	    super("VExp", vertexCode, fragmentCode, "a_Position", "u_time", "u_resolution", "u_data");
	    
		mGlobalTimeLocation = GLES20.glGetUniformLocation(mProgram, "u_time");
		GLUtil.checkGlError("glGetUniformLocation");
		mDataLocation = GLES20.glGetUniformLocation(mProgram, "u_data");
		GLUtil.checkGlError("glGetUniformLocation");
		mResolutionLocation = GLES20.glGetUniformLocation(mProgram, "u_resolution");
		GLUtil.checkGlError("glGetUniformLocation");

		Log.i("PROGRAM", " Root dir = " + Environment.getExternalStorageDirectory().getAbsolutePath() );
	}
	
	@Override
	public boolean supportsColors() {
		return false;
	}
	
	public void setColor(float r, float g, float b)
	{
		// The colour is scaled by 5 because the shader multiplies a fading intensity by this slot.
		// For example, b = 0.5 becomes 2.5, which matches the default colour's blue.
		setData( 0, r * 5.0f, g * 5.0f, b * 5.0f);
	}
	
	public void setData( int idx, float x, float y, float z )
	{
		// With 15 floats the limit is 13: idx 4 (offset 12) writes floats 12 to 14, while idx 5
		// (offset 15) returns without writing.
		if ( idx * 3 > (mExplosionData.length - 2) )
			return;

		idx *= 3;
		mExplosionData[idx++] = x;
		mExplosionData[idx++] = y;
		mExplosionData[idx++] = z;
	}

	// moving the position around
	public void setPosition(float x, float y, float z)
	{
		setData( 1 , x, y, z);
	}

	public float getData(int idx, int sIdx)
	{
		int nLoc = (idx * 3) + sIdx;
		// An index past the end yields 0.0 rather than throwing.
		if ( nLoc >= mExplosionData.length )
			return 0.0f; 		// sorry, nothing here
		
		return mExplosionData[ nLoc ];
	}

	public void updateValues() {
        // Animate before drawing, restart the clock after 3 minutes
        long iGlobalTime = System.currentTimeMillis() - mStartTime;
        // After 180000 ms the start is moved so the next frame sees about 1 s elapsed. This frame
        // still uploads the long value, because iGlobalTime was already computed.
        if ( iGlobalTime > 1000 * 60 * 3) 
        	mStartTime = System.currentTimeMillis() - 1000;
        // The shader divides this by its 2 s duration and keeps the fraction, so each burst
        // repeats every 2 s.
        float mGlobalTime = (float) iGlobalTime / 1000;
        
		// The program must be bound before the glUniform calls, because they apply to the program
		// currently in use.
		GLES20.glUseProgram(mProgram);
		GLES20.glUniform2fv( mResolutionLocation, 1, FloatBuffer.wrap(mResolution));
		GLES20.glUniform1f( mGlobalTimeLocation, mGlobalTime );
		// A count of 5 vec3 reads all 15 floats, so the array length must stay at 15.
		GLES20.glUniform3fv(mDataLocation, 5, FloatBuffer.wrap(mExplosionData));
	}

    // Vertex Shader
    public static final String vertexShaderCode =
		"uniform mat4 u_MVPMatrix;\n"+
		"attribute vec4  a_Position;\n"+
		"uniform   float u_time;\n"+
		"uniform   vec3  u_data[5];\n"+
		"uniform   vec2  u_resolution;\n"+
		"void main() {\n"+
		"  gl_Position  = u_MVPMatrix * a_Position;\n"+
		"}";

    // Fragment Shader
    public static String fragmentShaderCode = 
  			"#ifdef GL_ES\n"+
  			"precision highp float;\n"+
  			"#endif\n"+
     		"\n"+
     		"float seed = 0.5;\n"+
     		"const float particles = 32.0;\n"+
     		"float res = 64.0;\n"+
     		"float gravity  = 0.0; //72;\n"+
     		"float duration = 2.0;\n"+
     		"uniform float u_time;\n"+
     		"uniform vec3  u_data[5];\n"+
     		"uniform vec2  u_resolution;\n"+
     		"\n"+
    		"void main ( void )  {\n"+
    		"    if ( u_data[4][0] != 1.0 )  {\n"+
    		"        gl_FragColor = vec4 ( 0.0, 0.0, 0.0, 0.0 ); // Completely transparent.\n"+
    		"        return;\n"+
    		"    }\n"+
     		"    float time = u_time / duration;\n"+
     		"    vec2 uv = (-u_resolution.xy + 5.0*gl_FragCoord.xy) / u_resolution.y;\n"+
     		"    float clr = 0.0;  \n"+
     		"    float timecycle = time - floor(time);\n"+
     		"//    timecycle = timecycle / .8;\n"+
     		"    seed += (seed+floor(time));\n"+
     		"    \n"+
     		"    float invres=1.0/res;\n"+
     		"    float invparticles = 1.0/particles;\n"+
     		"\n"+
     		"    for( float i=0.0; i<particles; i+=1.0 )  {\n"+
     		"        seed = tan(i/3.14) + seed;\n"+
     		"//        seed = i + tan(seed);\n"+
     		"\n"+
     		"\n"+
     		"        vec2 tPos = (vec2(cos(seed),sin(seed)))*i*invparticles;\n"+
     		"        \n"+
     		"        vec2 pPos = vec2 ( 0.9 + u_data[1][0] / 1.3, 1.1 + u_data[1][1] / 2.4 );\n"+
     		"        pPos.x += ((tPos.x) * timecycle);\n"+
     		"        pPos.y += -gravity*(timecycle*timecycle)+tPos.y*timecycle+pPos.y;\n"+
     		"        \n"+
     		"        //pPos = floor(pPos*res)*invres; // comment this out for smooth version \n"+
     		"\n"+
     		"        vec2 p1 = pPos;\n"+
     		"        vec4 r1 = vec4(vec2(step(p1,uv)),1.0-vec2(step(p1+invres,uv)));\n"+
     		"        float px1 = r1.x*r1.y*r1.z*r1.w;\n"+
     		"        float px2 = smoothstep(0.0,100.0,(1.0/distance(uv, pPos+.015)));\n"+
     		"        px1=max(px1,px2);\n"+
     		"        \n"+
     		"        clr += px1*(sin(u_time * 20.0+i)+1.0);\n"+
     		"    }\n"+
     		"    \n"+
     		"    //gl_FragColor = vec4(clr*(1.0-timecycle))*vec4(10.4, 0.5, 0.1, 1.0);\n"+
     		"    gl_FragColor = vec4(clr*(1.0-timecycle))*vec4(u_data[0], 1.0);\n"+
     		"}\n"
     ;
}
