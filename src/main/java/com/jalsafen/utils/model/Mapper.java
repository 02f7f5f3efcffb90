package com.jalsafen.utils.model;

public abstract class Mapper<T,R>{
}
