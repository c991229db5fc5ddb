package runtime

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

// sealed 是 Kotlin 特有的修饰字，用于实现受限的类继承，
// 子类只能对的父类的密封父类的子类，不能在别的文件中实现。
@OptIn(InternalCoroutinesApi::class)
sealed class BaseDispatcher : MainCoroutineDispatcher(), Delay
