/*
 * Turns a compass image to follow the device heading. onResume registers this listener for the
 * orientation, accelerometer and magnetic-field sensors, and onPause removes it. onSensorChanged
 * keeps the latest accelerometer and magnetometer arrays, but it rotates the image only on
 * orientation events.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ctc.csmsv2bluetooth.dd.R;

/**
 * 电子罗盘
 *
 */
public class CompassActivity extends AppCompatActivity implements SensorEventListener {
    private ImageView compassImage;
    /**
     * The angle the image was last turned to, used as the start angle of the next rotation.
     */
    private float currentDegrees = 0f;
    private SensorManager sensorManager;     //传感器管理器
    private Sensor accelerometer; // 加速度传感器
    private Sensor magnetometer; // 地磁传感器
    float[] accelerometerValues = new float[3];             //加速度传感器参数，长度3的数组
    float[] magnetometerValues = new float[3];             //地磁传感器参数，长度3的数组
    float[] orientationValues = new float[3];            //方向角参数，长度3的数组
    float[] rotationMatrix = new float[9];                // 旋转矩阵


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass);
        setTitle(R.string.compass);
        compassImage = (ImageView) findViewById(R.id.znzImage); //获取电子罗盘对象
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); //传感器管理器
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 为系统的方向传感器注册监听器
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

        //注册事件
        //1、registerListener参数一(SensorEventListener)：用于处理传感器事件的监听器
        //2、参数二（Sensor）：需要监听的Sensor
        //3、参数三（SensorManager）：该参数表示获取数据的频率，主要有四个值：
        //SensorManager.SENSOR_DELAY_FASTEST：最大的频率
        //SensorManager.SENSOR_DELAY_GAME：对于游戏，这是很好的取样率
        //SensorManager.SENSOR_DELAY_NORMAL：正常的取样率
        //SensorManager.SENSOR_DELAY_UI：对于我们的用户界面是足够了
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Orientation events come at the GAME rate registered above; these two sensors report at
        // the slower NORMAL rate.
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        // Removes this listener from every sensor registered in onResume, so no events arrive
        // while the screen is paused.
        sensorManager.unregisterListener(this);            //取消监听
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {       //判断传感器的类型
            // Keeps a reference to the event's own array rather than copying its values.
            magnetometerValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // values[0] is the azimuth in degrees, and the image angle becomes 90 minus it. For
            // example, an azimuth of 30 gives -(30 - 90) = 60, and an azimuth of 90 gives 0.
            float degrees = event.values[0] - 90;                                  //旋转角度
            degrees = -degrees;
            // Pivots at the centre of the image, at 0.5 of its own width and height.
            RotateAnimation rotation = new RotateAnimation(currentDegrees, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setFillAfter(true);                        //控制动画结束后，保留结束时的状态
            // Zero duration with fillAfter makes the image jump to the new angle and stay there
            // until the next event.
            rotation.setDuration(0);                        //设置动画时间
            compassImage.startAnimation(rotation);                    //开始运行动画
            currentDegrees = degrees;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
